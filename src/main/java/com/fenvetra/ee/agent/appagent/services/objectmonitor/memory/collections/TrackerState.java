/*
 * Holds the collections one tracker captured in a single window. It records each one with its
 * first measured size, resamples them all on each SampleTask pass, and reports the entries that
 * have just become growing. Entries are keyed by identity, so two equal but distinct collections
 * count as two.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The collections a tracker captured in one window, keyed weakly by identity, at most CollectionLimits.upperLimit.
 */
final class TrackerState {

    private final CollectionTracker tracker;
    private final Map<Object, CollectionEntry> entries =
            new ConcurrentReferenceHashMap<Object, CollectionEntry>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    TrackerState(CollectionTracker tracker) {
        this.tracker = tracker;
    }

    void record(Object value) {
        // A value is skipped when it is null, already recorded, or the window already holds
        // CollectionLimits.upperLimit entries; once the window is full, later collections are
        // never added.
        if (value == null || entries.containsKey(value) || entries.size() >= CollectionLimits.upperLimit) {
            return;
        }
        int size = CollectionSizes.sizeOfObject(value);
        // A negative size means CollectionSizes could not size the object, so it is not recorded.
        if (size >= 0) {
            entries.put(value, new CollectionEntry(value, size));
        }
    }

    /** Samples every entry, dropping those whose collection is gone. */
    void sample() {
        for (Iterator<CollectionEntry> it = entries.values().iterator(); it.hasNext(); ) {
            if (!it.next().sample()) {
                // Removal goes through the iterator, so the map is changed without restarting the
                // walk.
                it.remove();
            }
        }
    }

    /** Adds to found the entries that have just been flagged as growing. */
    void collectGrowing(List<CollectionEntry> found) {
        for (CollectionEntry entry : entries.values()) {
            // flagIfGrowing also marks the entry, so a later pass does not report it again while
            // it stays flagged.
            if (entry.flagIfGrowing()) {
                found.add(entry);
            }
        }
    }

    int size() {
        return entries.size();
    }

    CollectionTracker getTracker() {
        return tracker;
    }
}
