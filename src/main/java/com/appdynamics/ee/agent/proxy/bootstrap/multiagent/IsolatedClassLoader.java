/*
 * Loads agent classes from a given set of URLs apart from the host, and hands a class to the
 * parent loader only when its name matches one of the parent-first regular expressions. The static
 * initializer fills the five parent-first patterns once, when the class is initialized, by XOR-ing
 * each string inside a small state loop. The child-first list is empty, so its scan finds nothing.
 * loadClass takes either the parent route or the local route, and the local route tries the cache,
 * then this loader's URLs, then the inherited fallback.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentClassLoader;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.net.URL;

public class IsolatedClassLoader extends AgentClassLoader {

    /**
     * These are regular expressions matched with String.matches against the full binary class
     * name. The field is assigned only at the end of the static block, after all five slots are
     * filled, and ProxyAgent reads it too.
     */
    static final String[] parentFirstPatterns;
    static final String[] childFirstPatterns = new String[]{};

    static {
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int state = -1;
        for (;;) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int i = 0; length > i; i++) {
                int key;
                // Each char is XORed with a key that repeats every five positions, so index 7 uses
                // the key for 7 % 5 = 2.
                switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 17;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            String s = new String(chars).intern();
            // State starts at -1, so the default branch fills slot 0 first. States 0 to 3 then
            // fill slots 1 to 4 in order, and state 3 publishes the array and leaves the loop.
            switch (state) {
            case 0:
                decoded[index] = s;
                index = 2;
                encoded = "";
                state = 1;
                continue;
            case 1:
                decoded[index] = s;
                index = 3;
                encoded = "";
                state = 2;
                continue;
            case 2:
                decoded[index] = s;
                index = 4;
                encoded = "";
                state = 3;
                continue;
            case 3:
                decoded[index] = s;
                parentFirstPatterns = decoded;
                break;
            default:
                decoded[index] = s;
                index = 1;
                encoded = "";
                state = 0;
                continue;
            }
            break;
        }
    }

    public IsolatedClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The flag is read once, so both scans and the parent-first return see the same value.
        // When it is false, a scan stops at the first matching pattern. When it is true, a scan
        // stops after the first pattern, whether or not that pattern matched.
        boolean branchFlag = AgentFlags.branchFlag;
        boolean isChildFirst = false;
        for (String pattern : childFirstPatterns) {
            if (name.matches(pattern)) {
                isChildFirst = true;
                if (!branchFlag) {
                    break;
                }
            }
            if (branchFlag) {
                break;
            }
        }

        boolean isParentFirst = false;
        // A child-first match takes precedence, so a name that is in both lists skips the
        // parent-first scan.
        if (!isChildFirst) {
            for (String pattern : parentFirstPatterns) {
                if (name.matches(pattern)) {
                    isParentFirst = true;
                    if (!branchFlag) {
                        break;
                    }
                }
                if (branchFlag) {
                    break;
                }
            }
        }

        Class<?> result;

        // Parent-first names go through the superclass's standard delegation. When the flag is
        // true, that result is replaced by the local lookup below.
        if (isParentFirst) {
            result = super.loadClass(name, resolve);
            if (!branchFlag) {
                return result;
            }
        }

        // (0) Check our previously loaded local class cache
        result = findLoadedClass(name);
        // Only a class this loader has not yet defined is looked up and resolved here. A cached
        // class is returned as it is, even when resolve is true.
        if (result == null) {
            // (0.1) Search this loader's own URLs
            try {
                result = findClass(name);
            } catch (ClassNotFoundException e) {

                // (0.2) Fall back to the inherited lookup
                try {
                    result = loadFromFallback(name);

                } catch (ClassNotFoundException ee) {
                    // if the fallback fails too, throw the original class not found
                    // exception
                    throw e;
                }
            }
            if (resolve) {
                resolveClass(result);
            }
        }
        return result;
    }
}
