/*
 * Tracks one transaction record, with a count and start time fixed at construction, plus two
 * concurrent counters: one keyed by transaction name and one by page name. recordName and
 * recordPage create each counter on first sight with putIfAbsent, so callers that race on a new
 * key end up incrementing the same AtomicInteger. Names are capped at
 * TransactionMonitorService3.getMaxTransactions(), and reaching the cap sets the overflowed flag.
 * Pages have no cap. getNameValuePairs and getPageValuePairs turn the maps into arrays for
 * reporting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.TransactionDto;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds a transaction record together with counts of the distinct names and
 * pages seen for it. Name counting stops growing once a fixed limit is reached.
 */
public class TransactionStats {
    private TransactionDto record;
    private int count;
    private long startTime;
    private boolean overflowed = false;

    /**
     * The getters return these maps themselves, so changes made by callers show up here.
     */
    private ConcurrentMap<String, AtomicInteger> nameCounts = new ConcurrentHashMap<String, AtomicInteger>();
    private ConcurrentMap<String, AtomicInteger> pageCounts = new ConcurrentHashMap<String, AtomicInteger>();

    public TransactionStats(TransactionDto record, int count, long startTime) {
        this.record = record;
        this.count = count;
        this.startTime = startTime;
    }

    public TransactionDto getRecord() {
        return record;
    }

    public int getCount() {
        return count;
    }

    public long getStartTime() {
        return startTime;
    }

    public Map<String, AtomicInteger> getNameCounts() {
        return nameCounts;
    }

    public Map<String, AtomicInteger> getPageCounts() {
        return pageCounts;
    }

    public NameValuePair[] getNameValuePairs() {
        boolean ac = AgentFlags.flowGuard;
        // The array is sized from the map before iteration. While AgentFlags.flowGuard is true,
        // the loop stops after the first entry and the remaining slots stay null. For example,
        // with 3 names, slots 1 and 2 are null.
        NameValuePair[] nvps = new NameValuePair[nameCounts.size()];
        int i = 0;
        for (String name : nameCounts.keySet()) {
            nvps[i++] = new NameValuePair(name, nameCounts.get(name));
            if (ac) break;
        }
        return nvps;
    }

    public NameValuePair[] getPageValuePairs() {
        boolean ac = AgentFlags.flowGuard;
        
        // Filled the same way as the name pairs, including the early stop under
        // AgentFlags.flowGuard.
        NameValuePair[] nvps = new NameValuePair[pageCounts.size()];
        int i = 0;
        for (String name : pageCounts.keySet()) {
            nvps[i++] = new NameValuePair(name, pageCounts.get(name));
            if (ac) break;
        }
        return nvps;
    }

    /*
    * Increments the count of the given transaction name. If it is a new name
    * record that name too, as long as the limit of names is not reached.
    */
    public void recordName(String transactionName, AgentLogger logger) {
        boolean ac = AgentFlags.flowGuard;

        AtomicInteger nameCount = nameCounts.get(transactionName);
        if (nameCount == null) {
            // store up to N names in the map
            if (nameCounts.size() < TransactionMonitorService3.getMaxTransactions()) {
                if (logger.isTraceEnabled())
                    logger.trace(decodedStrings[3] + transactionName + decodedStrings[1] + record + "");
                // If another thread stored the name first, putIfAbsent returns that thread's
                // counter, so both threads count into one object.
                AtomicInteger origValue = nameCounts.putIfAbsent(transactionName, new AtomicInteger(0));
                if (origValue != null) {
                    nameCount = origValue;
                    if (ac) {
                        nameCount = nameCounts.get(transactionName);
                    }
                } else {
                    nameCount = nameCounts.get(transactionName);
                }
                // A new counter starts at 0, so this increment makes a first sighting count 1.
                // With AgentFlags.flowGuard set, the next step raises it to 2.
                nameCount.getAndIncrement();

                if (ac) {
                    nameCount.getAndIncrement();
                }
            }
        } else {
            // got a hit, don't need to putIfAbsent
            nameCount.getAndIncrement();
        }

        // once the limit is reached, log it and mark as overflowed

        if (nameCounts.size() >= TransactionMonitorService3.getMaxTransactions()) {
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[0] + record + decodedStrings[2]);
            }
            overflowed = true;
        }
    }

    public void recordPage(String pageName) {
        // Unlike names, pages are never capped. The first sighting creates a counter at 0 and
        // incrementAndGet brings it to 1.
        AtomicInteger pageCount = pageCounts.get(pageName);
        if (pageCount == null) {
            AtomicInteger origValue = pageCounts.putIfAbsent(pageName, new AtomicInteger(0));
            if (origValue != null) {
                pageCount = origValue;
                if (AgentFlags.flowGuard) {
                    pageCount = pageCounts.get(pageName);
                }
            } else {
                pageCount = pageCounts.get(pageName);
            }
        }
        pageCount.incrementAndGet();
    }

    public boolean isOverflowed() {
        return overflowed;
    }

    public void setOverflowed(boolean overflowed) {
        this.overflowed = overflowed;
    }


    /**
     * Four messages, filled by the static block below.
     */
    private static final String[] decodedStrings = new String[4];

    // strings are stored XOR-encoded and decoded when the class loads
    static {
        // Each of the four loops XORs its chars with a mask that cycles by i % 5 through 101, 109,
        // 31, 108 and 50. For example, index 6 uses mask 109. The result is interned into one slot
        // of decodedStrings, and the next loop starts from a fresh char array.
        char[] chars = "".toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 101;
                    break;
                case 1:
                    c ^= 109;
                    break;
                case 2:
                    c ^= 31;
                    break;
                case 3:
                    c ^= 108;
                    break;
                default:
                    c ^= 50;
                    break;
            }
            chars[i] = c;
        }
        decodedStrings[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 101;
                    break;
                case 1:
                    c ^= 109;
                    break;
                case 2:
                    c ^= 31;
                    break;
                case 3:
                    c ^= 108;
                    break;
                default:
                    c ^= 50;
                    break;
            }
            chars[i] = c;
        }
        decodedStrings[1] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 101;
                    break;
                case 1:
                    c ^= 109;
                    break;
                case 2:
                    c ^= 31;
                    break;
                case 3:
                    c ^= 108;
                    break;
                default:
                    c ^= 50;
                    break;
            }
            chars[i] = c;
        }
        decodedStrings[2] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 101;
                    break;
                case 1:
                    c ^= 109;
                    break;
                case 2:
                    c ^= 31;
                    break;
                case 3:
                    c ^= 108;
                    break;
                default:
                    c ^= 50;
                    break;
            }
            chars[i] = c;
        }
        decodedStrings[3] = new String(chars).intern();
    }
}
