/*
 * Gathers statistics for one named group of JDBC statements: a running total of duration and a
 * count for each key and display-name pair. Pairs are kept in the order first seen.
 * recordStatement feeds the pair counts and addDuration the total. getEntries and getKeys read the
 * pairs back as formatted lines or as bare keys. Nothing here synchronizes access, so concurrent
 * updates to one instance need coordination from outside.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JdbcStatementStatistics {
    private final static String[] strings = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};

    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));
    private String name;
    private int count;
    private long duration;
    /**
     * Insertion-ordered, so getEntries and getKeys list pairs in the order first recorded; lookups
     * depend on KeyValuePair equality.
     */
    private Map<KeyValuePair, Integer> counts = new LinkedHashMap<KeyValuePair, Integer>();

    public JdbcStatementStatistics(String name) {
        this.name = name;
    }

    /**
     * Durations are summed as given, in whatever unit the caller passes.
     */
    public void addDuration(long duration) {
        this.duration += duration;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getDuration() {
        return duration;
    }

    public void recordStatement(String key, String displayName) {
        // A new KeyValuePair is built for each lookup and put, so existing entries are found only
        // through KeyValuePair equals and hashCode.
        Integer count = counts.get(new KeyValuePair(key, displayName));
        // A missing or zero count starts the pair at 1; later calls add one to the stored value,
        // so the second call for a pair stores 2 and the third stores 3.
        if (count == null || count == 0) {
            counts.put(new KeyValuePair(key, displayName), 1);
            if (!log.isDebugEnabled()) {
                return;
            }
            log.debug(strings[3] + key + "");
            if (AgentFlags.loopFlag == 0) {
                return;
            }
        }
        count = count + 1;
        counts.put(new KeyValuePair(key, displayName), count);
        if (log.isDebugEnabled()) {
            log.debug(strings[1] + key + strings[2] + count);
        }
    }

    /**
     * Builds one line per pair: the key, then the display name or a fallback when it is null, then
     * the pair's count.
     */
    public List<String> getEntries() {
        int flowState = AgentFlags.loopFlag;
        List<String> entries = new ArrayList<String>();
        for (KeyValuePair key : counts.keySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append(key.getKey()).append("");
            if (key.getValue() != null) {
                sb.append(key.getValue());
                if (flowState != 0) {
                    sb.append("");
                }
            } else {
                sb.append("");
            }
            sb.append("");
            sb.append(counts.get(key));
            entries.add(sb.toString());
            if (flowState != 0) {
                break;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(strings[0] + entries + "");
        }
        return entries;

    }

    /**
     * Returns the key part of each pair in map order; a key recorded with several display names
     * appears once per pair.
     */
    public List<String> getKeys() {
        int flowState = AgentFlags.loopFlag;
        List<String> entries = new ArrayList<String>();
        for (KeyValuePair key : counts.keySet()) {
            entries.add(key.getKey());
            if (flowState != 0) {
                break;
            }
        }
        return entries;
    }

    @Override
    public String toString() {
        return strings[4] + name + "";
    }

    private static char[] decodeChars(String str) {
        char[] array = str.toCharArray();
        if (array.length == 1) {
            array[0] ^= 36;
            return array;
        }
        return array;
    }

    /**
     * XORs each char in place with one of five keys chosen by index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] array) {
        char[] newArray = array;
        for (int i = 0, len = newArray.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    newArray[i] = (char) (newArray[i] ^ 40);
                    break;
                case 1:
                    newArray[i] = (char) (newArray[i] ^ 113);
                    break;
                case 2:
                    newArray[i] = (char) (newArray[i] ^ 125);
                    break;
                case 3:
                    newArray[i] = (char) (newArray[i] ^ 112);
                    break;
                default:
                    newArray[i] = (char) (newArray[i] ^ 36);
                    break;
            }
        }
        return new String(newArray).intern();
    }
}
