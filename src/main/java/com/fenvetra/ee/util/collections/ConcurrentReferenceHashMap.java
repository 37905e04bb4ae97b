/*
 * Stores every entry in one ConcurrentHashMap, table, after wrapping key and value by their
 * reference type: strong keys as is or in an IdentityKey, weak or soft keys as a reference that is
 * itself the table key in identity mode or sits inside an EqualsRefKey otherwise, and weak or soft
 * values as a reference. Every stored reference is registered with queue and remembers its table
 * key, so purge, run at the start of most operations, can remove entries whose key or value was
 * collected. Lookups build a probe matching the stored form, and keyOf and valueOf unwrap the
 * stored forms.
 */
package com.fenvetra.ee.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys and values may be held weakly or softly, so that the map does not keep them alive
 * (entries whose key or value was collected disappear), and whose keys may be compared by identity.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    /** How the map holds keys or values. */
    public enum ReferenceType {
        STRONG, WEAK, SOFT
    }

    public enum Option {
        /** Keys are equal only when they are the same object. */
        IDENTITY_COMPARISONS
    }

    /**
     * Holds the wrapped keys made by storeKey and the wrapped values made by storeValue.
     */
    private final ConcurrentHashMap<Object, Object> table;
    private final ReferenceType keyType;
    private final ReferenceType valueType;
    private final boolean identity;
    /**
     * Receives stored key and value references once the collector clears them; only purge and
     * clear drain it.
     */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public ConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType,
            EnumSet<Option> options) {
        this.table = new ConcurrentHashMap<Object, Object>(initialCapacity);
        this.keyType = keyType;
        this.valueType = valueType;
        this.identity = options != null && options.contains(Option.IDENTITY_COMPARISONS);
    }

    /** Weak keys compared by identity when the option says so, strong values. */
    public ConcurrentReferenceHashMap(Option option) {
        this(16, ReferenceType.WEAK, ReferenceType.STRONG, EnumSet.of(option));
    }

    // --- references that remember the entry they belong to, so the map can drop it once they are cleared ---

    private interface Ref {
        Object get();

        /**
         * The table key of the entry this reference belongs to, so purge can find the entry from
         * the cleared reference alone.
         */
        Object keyRef();
    }

    private static final class WeakRef extends WeakReference<Object> implements Ref {
        final int hash;
        volatile Object keyRef;

        WeakRef(Object referent, int hash, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.hash = hash;
        }

        /**
         * A null keyRef means this reference is itself the table key.
         */
        public Object keyRef() {
            return keyRef == null ? this : keyRef;
        }

        /**
         * The referent's hash taken at creation, so it stays the same after the referent is
         * collected and the entry can still be found for removal.
         */
        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            // Two references are equal when they hold the same live object, whatever their kind; a
            // cleared reference equals only itself, which lets purge remove an entry by its
            // cleared key.
            return o == this || (o instanceof Ref && ((Ref) o).get() != null && ((Ref) o).get() == get());
        }
    }

    /**
     * Same as WeakRef, but the referent is kept until the collector needs the memory.
     */
    private static final class SoftRef extends SoftReference<Object> implements Ref {
        final int hash;
        volatile Object keyRef;

        SoftRef(Object referent, int hash, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.hash = hash;
        }

        public Object keyRef() {
            return keyRef == null ? this : keyRef;
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            return o == this || (o instanceof Ref && ((Ref) o).get() != null && ((Ref) o).get() == get());
        }
    }

    /** A strong key compared by identity. */
    private static final class IdentityKey {
        final Object key;

        IdentityKey(Object key) {
            this.key = key;
        }

        public int hashCode() {
            // Identity hash, so keys that equals would match stay separate entries.
            return System.identityHashCode(key);
        }

        public boolean equals(Object o) {
            return o instanceof IdentityKey && ((IdentityKey) o).key == key;
        }
    }

    /** A lookup key for a weak or soft key compared by equals. */
    private static final class EqualsRefKey {
        final Ref ref;
        final int hash;

        EqualsRefKey(Ref ref, int hash) {
            this.ref = ref;
            this.hash = hash;
        }

        public int hashCode() {
            return hash;
        }

        /**
         * Equal when both referents are live and equal by equals; a cleared one equals only
         * itself.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof EqualsRefKey)) {
                return false;
            }
            Object mine = ref.get();
            return mine != null && mine.equals(((EqualsRefKey) o).ref.get());
        }
    }

    private int hashOf(Object key) {
        // In identity mode the key's own hashCode is never called.
        return identity ? System.identityHashCode(key) : key.hashCode();
    }

    private Ref newRef(ReferenceType type, Object referent, int hash) {
        // Anything but SOFT gives a WeakRef; storeKey and storeValue only call this for non-strong
        // types.
        return type == ReferenceType.SOFT ? new SoftRef(referent, hash, queue) : new WeakRef(referent, hash, queue);
    }

    /** The table key for a key being stored (its references are queued for cleanup once cleared). */
    private Object storeKey(Object key) {
        int hash = hashOf(key);
        if (keyType == ReferenceType.STRONG) {
            return identity ? new IdentityKey(key) : key;
        }
        Ref ref = newRef(keyType, key, hash);
        if (identity) {
            // In identity mode the reference itself is the table key, so its keyRef stays null and
            // keyRef() returns it.
            return ref;
        }
        EqualsRefKey wrapper = new EqualsRefKey(ref, hash);
        // Points the reference back at its wrapper, which purge removes when the key is cleared.
        setKeyRef(ref, wrapper);
        return wrapper;
    }

    /** The table key to look a key up with. */
    private Object lookupKey(Object key) {
        int hash = hashOf(key);
        if (keyType == ReferenceType.STRONG) {
            return identity ? new IdentityKey(key) : key;
        }
        // The probe has no queue, so it is never enqueued; reference equality looks only at
        // referents, so this WeakRef also matches stored SoftRefs.
        Ref probe = new WeakRef(key, hash, null);
        return identity ? probe : new EqualsRefKey(probe, hash);
    }

    private static void setKeyRef(Ref ref, Object tableKey) {
        if (ref instanceof WeakRef) {
            ((WeakRef) ref).keyRef = tableKey;
        } else {
            ((SoftRef) ref).keyRef = tableKey;
        }
    }

    /**
     * Undoes storeKey, unwrapping IdentityKey, EqualsRefKey or a bare reference and returning
     * strong keys as they are; a collected key comes back null.
     */
    @SuppressWarnings("unchecked")
    private K keyOf(Object tableKey) {
        if (tableKey instanceof IdentityKey) {
            return (K) ((IdentityKey) tableKey).key;
        }
        if (tableKey instanceof EqualsRefKey) {
            return (K) ((EqualsRefKey) tableKey).ref.get();
        }
        if (tableKey instanceof Ref) {
            return (K) ((Ref) tableKey).get();
        }
        return (K) tableKey;
    }

    private Object storeValue(Object tableKey, Object value) {
        if (valueType == ReferenceType.STRONG) {
            return value;
        }
        Ref ref = newRef(valueType, value, 0);
        // The value reference records its entry's table key so purge can remove the entry when the
        // value is collected.
        setKeyRef(ref, tableKey);
        return ref;
    }

    @SuppressWarnings("unchecked")
    private V valueOf(Object stored) {
        // With strong values nothing is unwrapped; a collected value comes back null, which
        // callers treat as absent.
        return (V) (stored instanceof Ref && valueType != ReferenceType.STRONG ? ((Ref) stored).get() : stored);
    }

    /** Drops the entries whose key or value has been collected. */
    protected void purge() {
        Reference<?> cleared;
        while ((cleared = queue.poll()) != null) {
            Object tableKey = ((Ref) cleared).keyRef();
            // A cleared key is either the table key itself, in identity mode, or the reference
            // inside an EqualsRefKey.
            boolean keyCleared = tableKey == cleared
                    || (tableKey instanceof EqualsRefKey && ((EqualsRefKey) tableKey).ref == cleared);
            if (keyCleared) {
                table.remove(tableKey);
            } else {
                // A cleared value removes the entry only if it still holds that same reference, so
                // a value put since then survives.
                table.remove(tableKey, cleared);
            }
        }
    }

    public V get(Object key) {
        if (key == null) {
            return null;
        }
        purge();
        return valueOf(table.get(lookupKey(key)));
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public V put(K key, V value) {
        purge();
        Object tableKey = storeKey(key);
        // The key is wrapped before the value so a value reference can point back at its table
        // key; the old value is unwrapped for the return.
        return valueOf(table.put(tableKey, storeValue(tableKey, value)));
    }

    public V putIfAbsent(K key, V value) {
        purge();
        Object tableKey = storeKey(key);
        Object stored = storeValue(tableKey, value);
        // Loops until the value is inserted or a live value is found.
        for (;;) {
            Object old = table.putIfAbsent(tableKey, stored);
            if (old == null) {
                return null;
            }
            V oldValue = valueOf(old);
            if (oldValue != null) {
                return oldValue;
            }
            // The existing entry's value was collected: drop that stale entry if it is unchanged,
            // then try again.
            table.remove(tableKey, old);
        }
    }

    public V remove(Object key) {
        if (key == null) {
            return null;
        }
        purge();
        return valueOf(table.remove(lookupKey(key)));
    }

    public boolean remove(Object key, Object value) {
        if (key == null || value == null) {
            return false;
        }
        Object tableKey = lookupKey(key);
        Object stored = table.get(tableKey);
        // Compares the unwrapped value with equals, then removes only if the stored form is still
        // the one read, so a concurrent change makes this return false; no purge runs here.
        return stored != null && value.equals(valueOf(stored)) && table.remove(tableKey, stored);
    }

    /**
     * Synchronized on the map, as are replace(K, V) and BoundedCache's eviction.
     */
    public synchronized boolean replace(K key, V oldValue, V newValue) {
        if (key == null) {
            return false;
        }
        purge();
        Object tableKey = lookupKey(key);
        Object stored = table.get(tableKey);
        // The stored form must still be the one read; otherwise replace returns false.
        return stored != null && oldValue.equals(valueOf(stored))
                && table.replace(tableKey, stored, storeValue(tableKey, newValue));
    }

    public synchronized V replace(K key, V value) {
        if (key == null) {
            return null;
        }
        purge();
        Object tableKey = lookupKey(key);
        // Retries while another thread changes the entry between the read and the replace; a
        // missing or collected value ends it with null.
        for (;;) {
            Object stored = table.get(tableKey);
            V old = valueOf(stored);
            if (old == null) {
                return null;
            }
            if (table.replace(tableKey, stored, storeValue(tableKey, value))) {
                return old;
            }
        }
    }

    public int size() {
        purge();
        return table.size();
    }

    public void clear() {
        // References cleared after this still reach purge, which removes nothing since a cleared
        // key matches only its own table key.
        table.clear();
        while (queue.poll() != null) {
            // drop the queued references of the cleared entries
        }
    }

    public Set<Map.Entry<K, V>> entrySet() {
        // The set is a live view over table, purged once when it is created.
        purge();
        return new AbstractSet<Map.Entry<K, V>>() {
            public int size() {
                // Counts table entries directly, so it can include entries the iterator skips
                // because their key or value was collected after the purge.
                return table.size();
            }

            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<Object, Object>> it = table.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> next;
                    private Object current;

                    public boolean hasNext() {
                        // Looks ahead for the next entry whose key and value are both still live,
                        // skipping the rest.
                        while (next == null && it.hasNext()) {
                            Map.Entry<Object, Object> e = it.next();
                            K k = keyOf(e.getKey());
                            V v = valueOf(e.getValue());
                            if (k != null && v != null) {
                                // current remembers the table key of the last entry found, for
                                // remove.
                                current = e.getKey();
                                next = new SimpleEntry<K, V>(k, v);
                            }
                        }
                        return next != null;
                    }

                    public Map.Entry<K, V> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        Map.Entry<K, V> result = next;
                        next = null;
                        return result;
                    }

                    public void remove() {
                        table.remove(current);
                    }
                };
            }
        };
    }
}
