/*
 * Derives the adaptable slot size from the leftover record budget. For example, cacheSize 10,
 * rememberedSize 5, recordLimit 100 and adaptableRecords 4 leave a rest of 50, so adaptableSize is
 * 50/4 = 12. The other values are kept as given.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The slot scheme of a BoundedSnapshotCache: cacheSize slots of rememberedSize snapshots each, plus
 * adaptableRecords slots of adaptableSize that share what is left of recordLimit.
 */
class CacheConfig {

    final int cacheSize;
    final int capacity;
    final int rememberedSize;
    final int recordLimit;
    final int adaptableRecords;
    final int adaptableSize;

    CacheConfig(BoundedSnapshotCache owner, int cacheSize, int rememberedSize, int recordLimit, int adaptableRecords) {
        this.cacheSize = cacheSize;
        // capacity always equals cacheSize.
        this.capacity = cacheSize;
        this.rememberedSize = rememberedSize;
        this.recordLimit = recordLimit;
        this.adaptableRecords = adaptableRecords;
        int rest = recordLimit - cacheSize * rememberedSize;
        // No adaptable slots gives 0; a rest that is too small or negative still gives each
        // adaptable slot at least 1.
        this.adaptableSize = adaptableRecords > 0 ? Math.max(1, rest / adaptableRecords) : 0;
    }

    /** The same fixed slots without adaptable ones. */
    CacheConfig toFixedConfig() {
        // The record limit becomes exactly the fixed slots' total and adaptableRecords becomes 0,
        // so adaptableSize is 0.
        return new CacheConfig(null, cacheSize, rememberedSize, cacheSize * rememberedSize, 0);
    }

    public boolean equals(Object o) {
        if (!(o instanceof CacheConfig)) {
            return false;
        }
        CacheConfig c = (CacheConfig) o;
        // capacity and adaptableSize are left out because both derive from the compared fields;
        // hashCode uses the same four fields.
        return c.cacheSize == cacheSize && c.rememberedSize == rememberedSize && c.recordLimit == recordLimit
                && c.adaptableRecords == adaptableRecords;
    }

    public int hashCode() {
        return ((cacheSize * 31 + rememberedSize) * 31 + recordLimit) * 31 + adaptableRecords;
    }

    public String toString() {
        return cacheSize + "x" + rememberedSize + " + " + adaptableRecords + "x" + adaptableSize;
    }
}
