/*
 * Shared registry, synchronized, used by the interceptors. Registering a method hands out an
 * increasing index from a counter and stores its exit flag in a public array that grows and is
 * read without locking. Generic methods and signature bounds go into maps keyed by name. Keys join
 * the class and method with '#', adding the argument text in parentheses when it is given.
 */
package com.fenvetra.ee.agent.appagent.boot.hotspot;

import java.util.HashMap;
import java.util.Map;

/**
 * The hotspot methods known to the interceptors: each registered class and method gets an index (from 1), by which
 * the hotspot interceptor finds whether the method is an exit point ({@link #isExitArray}); the run data records
 * a call under the negative index. Methods registered for every class (generic hotspots) and the signature bounds
 * of overloaded methods (saved with the hotspot list and loaded back) are kept by name.
 */
public class HotspotDirectory {

    /** Whether the hotspot of each index is an exit point (its method leaves the application). */
    public static volatile boolean[] isExitArray = new boolean[256];

    private static final Map<String, Integer> indexByMethod = new HashMap<String, Integer>();
    private static final Map<String, Boolean> genericMethods = new HashMap<String, Boolean>();
    private static final Map<String, Map<Long, Long>> signatureBounds = new HashMap<String, Map<Long, Long>>();
    private static int lastIndex;

    /**
     * Registers a hotspot method and returns its index; a method registered before keeps its index and takes the
     * new entry/exit kind.
     */
    public static synchronized int registerHotspotMethod(String className, String methodName, boolean entry, String args) {
        String key = key(className, methodName, args);
        Integer index = indexByMethod.get(key);
        if (index == null) {
            // Indexes start at 1, because the counter begins at 0 and is incremented before use;
            // index 0 is never handed out.
            index = Integer.valueOf(++lastIndex);
            indexByMethod.put(key, index);
            // The array doubles when it grows, and one doubling is always enough because indexes
            // rise by one: index 256 with length 256 gives a 512-entry array. The copy is complete
            // before it replaces the field, so readers without the lock see either the old array
            // or the full new one.
            if (index.intValue() >= isExitArray.length) {
                boolean[] grown = new boolean[isExitArray.length * 2];
                System.arraycopy(isExitArray, 0, grown, 0, isExitArray.length);
                isExitArray = grown;
            }
        }
        isExitArray[index.intValue()] = !entry;
        return index.intValue();
    }

    /** Registers a method of every class as a hotspot. */
    public static synchronized void registerGenericClassHotspotMethod(String className, String methodName, boolean entry) {
        genericMethods.put(methodName, Boolean.valueOf(entry));
    }

    /** Records the signature bounds under which an overloaded hotspot method was seen. */
    public static synchronized void defineMethodSignature(String className, String methodName, long firstBound, long secondBound) {
        // Bounds are keyed without the argument text, so every overload of a class and method name
        // shares one bounds map; a later call with the same first bound replaces its second bound.
        String key = key(className, methodName, null);
        Map<Long, Long> bounds = signatureBounds.get(key);
        if (bounds == null) {
            bounds = new HashMap<Long, Long>();
            signatureBounds.put(key, bounds);
        }
        bounds.put(Long.valueOf(firstBound), Long.valueOf(secondBound));
    }

    /** Whether a signature of the method was defined with these bounds (every signature when none was defined). */
    public static synchronized boolean hasSignature(String className, String methodName, long firstBound, long secondBound) {
        Map<Long, Long> bounds = signatureBounds.get(key(className, methodName, null));
        // Once bounds are defined, both values must match a stored pair: after defining (5, 9),
        // the pair (5, 9) matches but (5, 8) and (6, 9) do not.
        return bounds == null || Long.valueOf(secondBound).equals(bounds.get(Long.valueOf(firstBound)));
    }

    private static String key(String className, String methodName, String args) {
        return args == null ? className + '#' + methodName : className + '#' + methodName + '(' + args + ')';
    }
}
