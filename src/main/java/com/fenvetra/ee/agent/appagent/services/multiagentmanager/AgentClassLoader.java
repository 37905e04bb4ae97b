/*
 * Reverses the usual parent-first order for everything except java.* classes. A class already
 * loaded is reused; otherwise the agent's own URLs are searched first, and the parent only after
 * them.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads an agent's classes from its own jars first, so that each agent in the JVM has its own copy of them; what
 * they don't hold comes from the fallback, the parent loader.
 */
public class AgentClassLoader extends URLClassLoader {

    /** The host agent's loader, which agents sharing classes with the host are given. */
    public static volatile ClassLoader sharedInstance = AgentClassLoader.class.getClassLoader();

    public AgentClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The per-name loading lock keeps two threads from defining the same class twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                // The JVM refuses to let a user-defined loader define java.* classes, so they
                // always go to the parent.
                if (name.startsWith("java.")) {
                    c = loadFromFallback(name);
                } else {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException notOwn) {
                        c = loadFromFallback(name);
                    }
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** Loads a class that the agent's own jars don't hold. */
    protected Class<?> loadFromFallback(String name) throws ClassNotFoundException {
        // The standard parent-first loadClass; resolve is false because loadClass resolves the
        // class itself when asked to.
        return super.loadClass(name, false);
    }
}
