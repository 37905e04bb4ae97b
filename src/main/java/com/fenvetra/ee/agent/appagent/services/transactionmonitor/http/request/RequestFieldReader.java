/*
 * Decides whether a request object is of interest by running a field matcher against it, either
 * against the object itself or against an object pulled out of it by reflection. Matchers are
 * keyed by class name, and the reflective path goes through a bridge class loaded from the
 * target's class loader. Per-class field lists and failure counts are shared statically across
 * readers, while each reader caches its own outcome. Static fields depend on declaration order:
 * the matcher map is built from the name and matcher arrays, and the static block uses the logger,
 * so both must be initialised first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHook;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;
import org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * One instance wraps one target object; matches() drives everything else and may call
 * invokeReflective() under this instance's lock.
 */
class RequestFieldReader {

    static private final String bridgeClassName = xorToString(toXorChars(""));

    static private final String[] strings = {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars(""))
        };

    private static Logger logger = Logger.getLogger(xorToString(toXorChars("")));

    static private final String[] classNames = {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars(""))
        };

    /**
     * Positions must line up with classNames, since buildMatchers pairs the two arrays by index.
     */
    static private final FieldMatcher[] matchers = {
            new FieldMatcher(new String[][]{{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[8]}}),
            new FieldMatcher(new String[][]{{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[9]}}),

            new FieldMatcher(new String[]{WrappedServletRequestParamSafetyTester.AccessType.METHOD.toString(), strings[7]}, new String[]{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[6]}),
            new FieldMatcher(new String[]{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[4]}, new String[]{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[5]})
        };
    /**
     * Shared per-class list of fields that last led to a readable value; the emptyFields sentinel
     * stored here means the class has failed too often.
     */
    static private final ActiveRequestMap<Class, List<Field>> fieldCache = new ActiveRequestMap<Class, List<Field>>();
    static final private List<Field> emptyFields = Collections.emptyList();
    



    /*
	 * Maps each class name to its matcher.
	 */
		private static Map<String, FieldMatcher> buildMatchers() {
		// Loops over classNames only, so matchers needs at least as many entries as classNames, as
		// it has now with four each.
		Map<String, FieldMatcher> result = new HashMap<String, FieldMatcher>(classNames.length);
        for (int i = 0; i < classNames.length; i++) {
            result.put(classNames[i], matchers[i]);
        }
        return result;
	}

	static private final Map<String, FieldMatcher> matchersByClass = buildMatchers();
    /**
     * Keyed by loader, so targets from the same loader reuse one bridge lookup, whether it
     * succeeded or fell back.
     */
    static private final ConcurrentMap<ClassLoader, Class<?>> bridgeClassCache = new BoundedCache<ClassLoader, Class<?>>();
    /*
     * Stands in for the bridge class when it cannot be loaded.
     */
    static private final Class<?> fallbackClass = RequestFieldReader.class;
    /**
     * Used as the key and loader when the target's class reports a null loader, as bootstrap
     * classes do.
     */
    static private ClassLoader fallbackLoader = new FallbackClassLoader();
    static private final ReflectionUtil reflector = new ReflectionUtil();

	final private Object target;
    /**
     * Once either flag is set, matches() stops working and returns the stored answer; after a
     * failure that answer is always false.
     */
    private boolean matched, failed;
    private Class<?> bridgeClass;
    final private Class<?> targetClass;
    private List<Field> cachedFields;
    private Object instance;
    private FieldMatcher matcher;
    private static final int failureThreshold = 5;
    /**
     * Counts IllegalArgumentException reads per target class; putIfAbsent lets threads racing on a
     * new class share one counter.
     */
    static private final ActiveRequestMap<Class, Counter> failureCounters = new ActiveRequestMap<Class, Counter>();

    static {
        reflector.registerListener(new ConfigLogListener(logger));
    }

    /**
     * getClass() throws NullPointerException for a null target, so a reader cannot be built
     * without one.
     */
    RequestFieldReader(Object target) {
        this.target = target;
        targetClass = target.getClass();
    }

    private Class<?> loadBridgeClass() {
        // Looks up the per-loader cache first. A ClassNotFoundException is logged once and
        // fallbackClass is cached in place of the bridge, so later readers from that loader skip
        // the load.
        ClassLoader targetLoader = targetClass.getClassLoader();
        if (targetLoader == null) {
            targetLoader = fallbackLoader;
        }
        Class<?> loadedClass = bridgeClassCache.get(targetLoader);
        if (loadedClass == null) {
            try {
                loadedClass = targetLoader.loadClass(bridgeClassName);
            } catch (ClassNotFoundException e) {
                logger.error(e.toString(), e);
                loadedClass = fallbackClass;
            }
            bridgeClassCache.put(targetLoader, loadedClass);
        }
        return loadedClass;
    }

    /**
     * Handed to readFieldsWithFallback when the cached field list cannot be used.
     */
    static private final ReflectionHook fallbackAccessor = new FallbackAccessor();

    boolean matches() {
        if (!matched && !failed) {
            try {
                // The lookup runs only while instance is still null. If invokeReflective returns
                // null, neither flag gets set and the next call tries again.
                if (instance == null) {
                    matcher = matchersByClass.get(targetClass.getName());
                    if (matcher != null) {
                        instance = target;
                    }
                    // A direct matcher means the target itself is checked, unless flowFlag is set,
                    // in which case the reflective result replaces it. Without a matcher, the
                    // reflective result is the only candidate.
                    if (matcher == null || AgentFlags.flowFlag) {
                        if (bridgeClass == null) {
                            bridgeClass = loadBridgeClass();
                        }
                        if (bridgeClass != fallbackClass) {
                            instance = invokeReflective();
                        }
                    }
                }
                if (instance != null) {
                    matched = checkMatcher();
                }
            } catch (Throwable t) {
                logger.error(t.toString(), t);
                failed = true;
            }
        }
        return matched;
    }

    synchronized private Object invokeReflective() throws IllegalAccessException {
        Object result = null;
        boolean fail = false, success = false;
        if (cachedFields == null) {
            cachedFields = fieldCache.get(targetClass);
            // an empty list marks a class that failed too often
            fail = cachedFields == emptyFields;
            if (fail) {
                cachedFields = null;
            }
        }
        if (cachedFields != null) {
            try {
                // Tries the shared field list first; on success the fallback read below is
                // skipped.
                result = reflector.readFields(target, cachedFields);
                success = true;
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format(strings[1], (result != null) ? result : strings[0], targetClass, cachedFields));
                }
            } catch (IllegalArgumentException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format(strings[3], e, targetClass, cachedFields), e);
                }
                cachedFields = null;
                Counter currentFailCounter = failureCounters.get(targetClass);
                if (currentFailCounter == null) {
                    currentFailCounter = new SimpleCounter();
                    Counter previousValue = failureCounters.putIfAbsent(targetClass, currentFailCounter);
                    if (previousValue != null) {
                        currentFailCounter = previousValue;
                    }
                }
                // For example, the fifth failure for a class takes the count to 5, so the sentinel
                // is stored and later readers go straight to the fallback read. Any earlier
                // failure only drops the cached entry so that it can be worked out again.
                if (currentFailCounter.incrementAndGet() >= failureThreshold) {
                    fieldCache.put(targetClass, emptyFields);
                    fail = true;
                    if (AgentFlags.flowFlag) {
                        fieldCache.remove(targetClass);
                    }
                } else {
                    fieldCache.remove(targetClass);
                }
            }
        }
        if (!success) {
            // When the class is marked failed, null is passed as the cache, so the fallback read
            // has no field cache to store into.
            result = reflector.readFieldsWithFallback(target, 3, bridgeClass, fallbackAccessor, fail ? null : fieldCache);
            if (logger.isTraceEnabled()) {
                logger.trace(String.format(strings[2], (result != null) ? result : strings[0], targetClass, fieldCache));
            }
        }
        return result;
    }

    private boolean checkMatcher() throws ReflectionException2 {
        boolean result = false;
        if (matcher == null) {
            // Checked lazily because the instance may have come from reflection, so its own class
            // name selects the matcher.
            matcher = matchersByClass.get(instance.getClass().getName());
        }
        if (matcher != null) {
            result = matcher.matches(instance);
        }
        return result;
    }

    static Map getMatchers() {
        return matchersByClass;
    }

    /**
     * Only a one-character input has its char XORed with 0x79. Longer inputs pass through
     * unchanged to xorToString.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x79;
        }
        return chars;
    }

    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles every five positions. For example, the char at index 7 uses 7 % 5 =
            // 2, so it is XORed with 106.
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
