/*
 * Static helpers over the standard collections, maps and arrays, mostly so that a null argument
 * acts as an empty input: copy helpers return a new empty container and size returns 0. Helpers
 * that modify or sort need a non-null target. Copies are new, modifiable containers, while
 * unmodifiable, synchronizedCollection and the empty helpers return views or shared empty
 * instances.
 */
package com.fenvetra.ee.util.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Helpers on collections, maps and arrays; all take null as "none". */
public final class CollectionUtils2 {

    private CollectionUtils2() {
    }

    /** A display text of a value: arrays (of objects or primitives), collections and maps show their elements. */
    public static String toDisplayString(Object value) {
        // Non-array values, and null, go through String.valueOf, so collections and maps show
        // whatever their own toString gives.
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        int length = Array.getLength(value);
        Object[] elements = new Object[length];
        for (int i = 0; i < length; i++) {
            // Array.get boxes primitive elements, so int[]{1, 2} shows as [1, 2]; deepToString
            // then expands nested arrays, so int[][]{{1}, {2}} shows as [[1], [2]].
            elements[i] = Array.get(value, i);
        }
        return Arrays.deepToString(elements);
    }

    /** The first limit values joined with ',' (all of them when limit is not above 0). */
    public static String join(Collection<?> values, int limit) {
        if (values == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int count = 0;
        // count rises once per element taken, so for a, b, c and limit 2 the loop stops after a,b.
        for (Iterator<?> it = values.iterator(); it.hasNext() && (limit <= 0 || count < limit); count++) {
            if (count > 0) {
                result.append(',');
            }
            result.append(it.next());
        }
        return result.toString();
    }

    public static boolean arrayEquals(Object[] a, Object[] b) {
        // Two null arrays are equal; elements are compared with equals.
        return Arrays.equals(a, b);
    }

    public static int arrayHashCode(Object[] values) {
        // A null array hashes to 0.
        return Arrays.hashCode(values);
    }

    public static int hashOf(Object value) {
        return Objects.hashCode(value);
    }

    /** The collection's elements in the given array if they fit, else in a new one of its type. */
    public static <T> T[] toArray(Collection<? extends T> values, T[] array) {
        // With null values the given array comes back unchanged.
        return values == null ? array : values.toArray(array);
    }

    public static long[] toLongArray(Collection<Long> values) {
        long[] result = new long[values == null ? 0 : values.size()];
        int i = 0;
        if (values != null) {
            for (Long value : values) {
                // A null element throws NullPointerException when unboxed.
                result[i++] = value;
            }
        }
        return result;
    }

    /** A new modifiable list of the array's elements. */
    public static <T> List<T> toList(T[] values) {
        return values == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(values));
    }

    /** A new modifiable list of the collection's elements, typed as the caller needs. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Collection<?> values) {
        // The cast is unchecked, so elements of another type fail only when a caller reads them as
        // T.
        return values == null ? new ArrayList<T>() : new ArrayList<T>((Collection<T>) values);
    }

    /** A new set, safe for concurrent use, holding the array's elements. */
    public static <T> Set<T> createSet(T[] values) {
        // A key set backed by ConcurrentHashMap, which rejects null elements.
        Set<T> result = ConcurrentHashMap.newKeySet();
        if (values != null) {
            result.addAll(Arrays.asList(values));
        }
        return result;
    }

    public static <T> boolean add(Collection<T> values, T value) {
        return values.add(value);
    }

    public static <T> boolean addAll(Collection<T> target, Collection<? extends T> source) {
        // False when source is null, else whether target changed.
        return source != null && target.addAll(source);
    }

    public static <T> boolean addAll(Collection<T> target, T[] source) {
        return source != null && Collections.addAll(target, source);
    }

    public static <K, V> void putAll(Map<K, V> target, Map<? extends K, ? extends V> source) {
        if (source != null) {
            target.putAll(source);
        }
    }

    public static <K, V> Map<K, V> copyOf(Map<K, V> map) {
        return map == null ? new HashMap<K, V>() : new HashMap<K, V>(map);
    }

    public static <K> Set<K> copyKeys(Map<K, ?> map) {
        return map == null ? new HashSet<K>() : new HashSet<K>(map.keySet());
    }

    public static <V> List<V> values(Map<?, V> map) {
        return map == null ? new ArrayList<V>() : new ArrayList<V>(map.values());
    }

    public static <K, V> Map<K, V> unmodifiable(Map<K, V> map) {
        // A read-only view: later changes to map show through it.
        return Collections.unmodifiableMap(map);
    }

    public static <T> Collection<T> synchronizedCollection(Collection<T> values) {
        return Collections.synchronizedCollection(values);
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    public static <T> Set<T> newSet() {
        return new HashSet<T>();
    }

    /**
     * Shared immutable empty instances; adding to them throws UnsupportedOperationException.
     */
    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <T> Set<T> emptySet() {
        return Collections.emptySet();
    }

    public static <T> Collection<T> emptyCollection() {
        return Collections.emptyList();
    }

    public static <T> void sort(List<T> values, Comparator<? super T> order) {
        // Collections.sort is stable, so equal elements keep their order.
        Collections.sort(values, order);
    }

    public static <T> void sort(T[] values, Comparator<? super T> order) {
        Arrays.sort(values, order);
    }

    public static void sort(int[] values) {
        Arrays.sort(values);
    }

    /** Drops the list's spare capacity once it is complete. */
    public static void normalize(ArrayList<?> values) {
        // trimToSize shrinks the backing array to the current size.
        values.trimToSize();
    }

    public static <T> T removeAt(List<T> values, int index) {
        // The int parameter selects removal by position, even for a List<Integer>.
        return values.remove(index);
    }

    public static void fill(Object[] values, Object value) {
        Arrays.fill(values, value);
    }

    public static int size(Collection<?> values) {
        return values == null ? 0 : values.size();
    }
}
