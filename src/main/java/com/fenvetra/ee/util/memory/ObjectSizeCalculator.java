/*
 * Estimates the memory an object holds with Instrumentation.getObjectSize, either for the object
 * alone or through a depth-first walk over reference fields and array elements. Settings are kept
 * in volatile fields, so one thread can change them while others scan, and copy() captures them
 * for a single scan. Reflected field lists are cached per class for all instances, and
 * calculateSize wraps measure with logging.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures the memory an object holds: its own size and, for a deep calculation, that of every object it reaches
 * through fields and array elements, each counted once. A scan stops at the object and byte limits, walks at most
 * collectionLimit elements of an array, and does not walk into excluded classes.
 */
public class ObjectSizeCalculator implements ClassFilter {
    private final Instrumentation instrumentation;
    private final AgentLogger logger;
    private final boolean deep;
    private final MemoryLogFile memoryLog;
    /**
     * Volatile, so a setter called on one thread is seen by scans on other threads; these defaults
     * place no limit on a scan.
     */
    private volatile boolean enabled = true;
    private volatile int trackingLimit = Integer.MAX_VALUE;
    private volatile int collectionLimit = Integer.MAX_VALUE;
    private volatile long sizeLimit = Long.MAX_VALUE;
    private volatile Set<String> excluded = Collections.emptySet();
    private volatile Set<String> included = Collections.emptySet();
    /**
     * Shared by all instances and filled on first use of each class; two threads may both build
     * the same list, which does no harm because the lists are equal.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    public ObjectSizeCalculator(Instrumentation instrumentation, AgentLogger logger) {
        this(instrumentation, logger, true, null);
    }

    ObjectSizeCalculator(Instrumentation instrumentation, AgentLogger logger, boolean deep, MemoryLogFile memoryLog) {
        this.instrumentation = instrumentation;
        this.logger = logger;
        this.deep = deep;
        this.memoryLog = memoryLog;
    }

    ObjectSizeCalculator copy() {
        ObjectSizeCalculator copy = new ObjectSizeCalculator(instrumentation, logger, deep, memoryLog);
        copy.enabled = enabled;
        copy.trackingLimit = trackingLimit;
        copy.collectionLimit = collectionLimit;
        copy.sizeLimit = sizeLimit;
        // The sets are shared rather than copied; this works because excludeClasses and
        // includeClasses always swap in new sets instead of changing the old ones.
        copy.excluded = excluded;
        copy.included = included;
        return copy;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Most objects one scan counts. */
    public void setTrackingLimit(int maxObjects) {
        this.trackingLimit = maxObjects;
    }

    /** Most elements of one array a scan walks. */
    public void setCollectionLimit(int maxElements) {
        this.collectionLimit = maxElements;
    }

    /** Most bytes one scan counts. */
    public void setSizeLimit(long maxBytes) {
        this.sizeLimit = maxBytes;
    }

    public void excludeClasses(Set<String> classNamePrefixes) {
        // Copied, so later changes to the caller's set do not reach any scan.
        this.excluded = new HashSet<String>(classNamePrefixes);
    }

    public void includeClasses(Set<String> classNamePrefixes) {
        this.included = new HashSet<String>(classNamePrefixes);
    }

    /** The bytes the object holds; 0 when disabled or without instrumentation. */
    public long measure(Object root) {
        // A null root also gives 0.
        if (!enabled || instrumentation == null || root == null) {
            return 0L;
        }
        // Shallow mode ignores the limits and filters and returns only the root's own size.
        if (!deep) {
            return instrumentation.getObjectSize(root);
        }
        // Keyed by identity rather than equals, so distinct but equal objects are each counted and
        // cycles end.
        Map<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
        // Used as a stack through push and pop, which makes the walk depth-first.
        ArrayDeque<Object> pending = new ArrayDeque<Object>();
        pending.push(root);
        long total = 0L;
        int count = 0;
        // The limits are checked before each object, so the total can pass sizeLimit by one
        // object: with sizeLimit 1000 and 980 counted, a 64-byte object brings the total to 1044
        // and the walk then stops.
        while (!pending.isEmpty() && count < trackingLimit && total < sizeLimit) {
            Object current = pending.pop();
            // An object already seen is skipped, and so is one whose class walks() rejects; such
            // an object is neither counted nor followed. The root is always measured.
            if (seen.put(current, Boolean.TRUE) != null || (current != root && !walks(current.getClass()))) {
                continue;
            }
            total += instrumentation.getObjectSize(current);
            count++;
            Class<?> type = current.getClass();
            if (type.isArray()) {
                // Primitive arrays hold their elements in their own size, so only reference arrays
                // are followed, and only their first collectionLimit elements: with a limit of 3,
                // a 10-element array gives 3.
                if (!type.getComponentType().isPrimitive()) {
                    int n = Math.min(Array.getLength(current), collectionLimit);
                    for (int i = 0; i < n; i++) {
                        Object element = Array.get(current, i);
                        if (element != null) {
                            pending.push(element);
                        }
                    }
                }
                continue;
            }
            // Primitive fields are already part of the object's own size, so only the reference
            // fields that fieldsOf returns are followed.
            for (Field field : fieldsOf(type)) {
                try {
                    Object value = field.get(current);
                    if (value != null) {
                        pending.push(value);
                    }
                } catch (IllegalAccessException e) {
                    // a field the agent may not read is not counted
                }
            }
        }
        return total;
    }

    /** Measures the monitored object and writes the result to the memory log. */
    public long calculateSize(Object root, String name, long id) {
        // The result is recorded even when it is 0 because measuring was off.
        long size = measure(root);
        if (memoryLog != null) {
            memoryLog.record(name, id, size);
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(name + " (" + id + ") holds " + size + " bytes");
        }
        return size;
    }

    /**
     * Exclusion wins over inclusion; an empty include set admits every class not excluded, and
     * with a non-empty one arrays still pass. Example: with include {"org.example."} and exclude
     * {"org.example.cache."}, org.example.cache.Entry is skipped, org.example.Order is walked,
     * java.lang.String is skipped and Object[] is walked.
     */
    private boolean walks(Class<?> type) {
        String name = type.getName();
        for (String prefix : excluded) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        if (included.isEmpty()) {
            return true;
        }
        for (String prefix : included) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return type.isArray();
    }

    /** The readable reference fields of the class and its superclasses. */
    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            // Climbs up to Object so inherited fields count too; static fields belong to the
            // class, not to the instance.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        fields.add(field);
                    } catch (RuntimeException e) {
                        // a module that does not open the field to the agent: not walked
                    }
                }
            }
            // Cached even when empty, so a class with no reference fields is not inspected again.
            FIELDS.put(type, fields);
        }
        return fields;
    }
}
