/*
 * Maps integer indices to HotspotThreshold objects and groups those thresholds by bucket name and
 * entry name. put converts the incoming index and looks up or creates the threshold through the
 * bucket map. It stores that threshold in a lazily allocated block of a two-level array and tracks
 * the largest index seen. get reads the array back, find goes through the buckets, and iterator
 * walks the thresholds of every bucket. One threshold object can fill several slots, because each
 * put for an existing bucket/entry pair adds its index to the threshold already found.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;

public class SnapshotIndex {
    private static final Logger log;

    /**
     * 64 blocks of 16,384 slots give MAX_INDEX 1,048,576, so indices 0 to 1,048,575 fit.
     */
    private static final int TOP_SIZE = 64;

    private static final int SHIFT_BITS = 14;

    private static final int BLOCK_SIZE = (1 << SHIFT_BITS);

    private static final int BLOCK_MASK = BLOCK_SIZE - 1;

    private static final int MAX_INDEX = TOP_SIZE * BLOCK_SIZE;

    /**
     * Bucket name to MethodBucket; each bucket creates and finds the thresholds for its own entry
     * names.
     */
    private final ConcurrentHashMap<String, MethodBucket> buckets;

    // Two-level table: the high bits of an index pick the block, the low bits the slot in it.
    private final HotspotThreshold[][] slots;

    /**
     * Largest index stored by put, or -1 before any put has succeeded.
     */
    private int maxIndex;

    private final HotspotService config;

    private static final String errorFormat;

    static {
        log = Logger.getLogger(unscramble(scramble("")));
        errorFormat = unscramble(scramble(""));
    }

    private static char[] scramble(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final int first = 0;
            charArray[first] ^= 0x16;
        }
        return charArray;
    }

    /**
     * XORs each character in place with one of five fixed keys picked by its position modulo 5,
     * then interns the resulting string; scramble only changes one-character input beforehand.
     */
    private static String unscramble(final char[] chars) {
        int length;
        char[] buffer;
        int i;
        char key;
        for (length = chars.length, buffer = chars, i = 0; i < length; ++i) {
            buffer[i] ^= (char)(key = ((i % 5 == 0) ? '5' : ((i % 5 == 1) ? '#' : ((i % 5 == 2) ? ':' : ((i % 5 == 3) ? '\t' : '\u0016')))));
        }
        return new String(buffer).intern();
    }
    
    public SnapshotIndex(final HotspotService config) {
        this.buckets = new ActiveRequestMap<String, MethodBucket>(2048);
        this.slots = new HotspotThreshold[TOP_SIZE][];
        this.maxIndex = -1;
        this.config = config;
        try {
            // Loads MethodBucket up front; a ClassNotFoundException is logged and construction
            // still completes.
            Class.forName(MethodBucket.class.getName());
        }
        catch (ClassNotFoundException e) {
            SnapshotIndex.log.error(String.format(SnapshotIndex.errorFormat, e), e);
        }
    }
    
    public boolean put(final int rawIndex, final String bucketName, final String entryName) {
        // Indices arrive negated; ~x + 1 turns them back.
        final int index = ~rawIndex + 1;
        // Example: rawIndex -20000 gives index 20000, which is stored; rawIndex -1,048,576 gives
        // 1,048,576, which is rejected with false and changes nothing.
        if (index >= MAX_INDEX) {
            return false;
        }
        // For index 20000: block 20000 >> 14 = 1, slot 20000 & 16383 = 3616.
        final int blockIndex = index >> SHIFT_BITS;
        final int slotIndex = index & BLOCK_MASK;
        HotspotThreshold[] block = this.slots[blockIndex];
        // Blocks are allocated on first use, so an unused range of indices costs only a null entry
        // in the top array.
        if (block == null) {
            block = new HotspotThreshold[BLOCK_SIZE];
            this.slots[blockIndex] = block;
        }
        HotspotThreshold threshold = this.find(bucketName, entryName);
        if (threshold != null) {
            threshold.addIndex(index);
        }
        else {
            MethodBucket methodBucket = this.buckets.get(bucketName);
            if (methodBucket == null) {
                // putIfAbsent followed by get yields whichever bucket was stored first if two
                // threads create the same name at once.
                this.buckets.putIfAbsent(bucketName, new MethodBucket(bucketName, this.config));
                methodBucket = this.buckets.get(bucketName);
            }
            threshold = methodBucket.getOrCreateThreshold(entryName);
            threshold.addIndex(index);
            if (AgentFlags.passCount != 0) {
                threshold.addIndex(index);
            }
        }
        // The slot is overwritten, so a later put with the same index replaces whatever threshold
        // was there.
        block[slotIndex] = threshold;
        this.maxIndex = Math.max(index, this.maxIndex);
        return true;
    }
    
    public int getMaxIndex() {
        return this.maxIndex;
    }
    
    public HotspotThreshold find(final String bucketName, final String entryName) {
        final MethodBucket methodBucket = this.buckets.get(bucketName);
        return (methodBucket == null) ? null : methodBucket.findThreshold(entryName);
    }
    
    /**
     * Returns null when the block for this index was never allocated or the slot was never filled.
     */
    public HotspotThreshold get(final int index) {
        final HotspotThreshold[] block = this.slots[index >> SHIFT_BITS];
        return (block == null) ? null : block[index & BLOCK_MASK];
    }
    
    public Iterator<HotspotThreshold> iterator() {
        return new EntryIterator(this.buckets.values());
    }
}
