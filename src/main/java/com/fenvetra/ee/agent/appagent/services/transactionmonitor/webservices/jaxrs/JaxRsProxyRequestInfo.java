/*
 * Replaces three reflective steps of the base request info: reading the user name, reading the
 * method object from the target, and invoking the target. The invocation calls a method declared
 * on the target's superclass and passes arguments[1]. That method's single parameter type is a
 * class loaded by name from the target's own class loader. Loaded classes are cached per class
 * loader, so the lookup runs only once per loader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

/**
 * Request info variant that resolves the invocation result through a class
 * looked up per class loader.
 */
public class JaxRsProxyRequestInfo extends JaxRsRequestInfo {

    /**
     * Decoded once at class initialization; used as the class name that invokeTarget loads from
     * each target's class loader.
     */
    public final static String proxyClassName = decodeString("");
    /**
     * Sentinel compared by identity. It separates a loader whose lookup failed from a loader never
     * tried, which the cache reports as null.
     */
    private final static Object NOT_FOUND = new Object();


    /**
     * Both keys and values are held weakly, so a cache entry alone does not keep a class loader or
     * its loaded class reachable.
     */
    private static final BoundedCache<ClassLoader, Object> classLoaderCache = new BoundedCache(

            ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);


    /**
     * Same flow as the base version but takes the field name from this class's own table. A null
     * result is not cached, so the next call tries the read again.
     */
    @Override
    public String getUserName() {
        if (user == null) {
            Object info = null;
            try {
                info = ReflectionUtil.getFieldValue(arguments[1], decodedStrings[3]);
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled())
                    logger.debug(decodedStrings[2], e);
            }

            if (info != null)
                user = info.toString();
        }

        return user;
    }

    /**
     * Unlike the base version, logs at error level unless the exception reports itself as
     * suppressed, and then returns null.
     */
    @Override
    protected Object resolveMethod() {
        try {
            return ReflectionUtil.getFieldValue(target, decodedStrings[4]);
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                logger.error(decodedStrings[5], e);
            }
            return null;
        }
    }


    /**
     * Returns null when arguments[1] is null or the class could not be resolved; a
     * ClassNotFoundException is rethrown wrapped.
     */
    @Override
    protected Object invokeTarget() throws ReflectionException2 {
        if (arguments[1] != null) {

            final ClassLoader classLoader = target.getClass().getClassLoader();
            // the resolved class is cached per class loader; NOT_FOUND marks a failed lookup
            Object resProxy = classLoaderCache.get(classLoader);

            // A null here means this loader has not been tried yet.
            if (resProxy == null) {
                try {
                    resProxy = ReflectionUtil.loadClass(proxyClassName, true, classLoader);

                    if (resProxy != null) {
                        classLoaderCache.put(classLoader, resProxy);

                        if (AgentFlags.counter != 0) {
                            classLoaderCache.put(classLoader, NOT_FOUND);
                        }
                    } else {
                        // loadClass returned null, so the failure is recorded and later calls skip
                        // the lookup for this loader.
                        classLoaderCache.put(classLoader, NOT_FOUND);
                    }

                } catch (ClassNotFoundException e) {
                    throw new ReflectionException2(decodedStrings[1], e);
                }
            }

            // The loaded class becomes the only parameter type, which selects the superclass
            // method overload that accepts it.
            if (resProxy != null && resProxy != NOT_FOUND) {
                return ReflectionUtil.invokeMethod(
                        target.getClass().getSuperclass(),
                        target, decodedStrings[0],
                        new Class[] { (Class<?>) resProxy }, new Object[] { arguments[1] });
            }
        }

        return null;
    }

    // decodes a string constant by xor with a repeating five-value key
    private static String decodeString(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final char mask;
            switch (i % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 91;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(chars).intern();
    }


    /**
     * Filled once in the static block below; the methods above index entries 0 to 5.
     */
    private static final String[] decodedStrings;

    static {

        decodedStrings= new String[] {
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString("")
        };
    }
}
