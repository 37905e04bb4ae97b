/*
 * Tracks two switches derived from a set of enabled keys and answers lookups either by key or by
 * entry-point type. updateFlags recomputes both switches from the set and logs each one that
 * changes. The volatile fields let other threads see the newest values without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

import java.util.Set;

public class TransactionMonitorFlags {
    private static final Logger logger = Logger.getLogger(decode(""));

    public static final String firstKey = decode("");
    public static final String secondKey = decode("");
    public static final String[] keys = {firstKey, secondKey};

    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
    };
    private volatile boolean firstEnabled;
    private volatile boolean secondEnabled;
    private volatile boolean thirdEnabled;

    public void updateFlags(Set<String> keys) {
        boolean old = firstEnabled;
        // Each flag is recomputed from the whole new set, so a key missing from the set turns its
        // flag off.
        firstEnabled = keys.contains(firstKey);
        if (old != firstEnabled)
            logger.info(strings[0] + firstEnabled);
        old = secondEnabled;
        secondEnabled = keys.contains(secondKey);
        if (old != secondEnabled)
            logger.info(strings[1] + secondEnabled);
    }

    /**
     * Unrecognised keys return false. A null key throws NullPointerException.
     */
    public boolean isKeyEnabled(String key) {
        if (key.equals(firstKey)) {
            return firstEnabled;
        } else if (key.equals(secondKey)) {
            return secondEnabled;
        }
        return false;
    }

    public boolean isEntryPointEnabled(TransactionEntryPointType entryPointType) {
        // Only SERVLET entry points are governed, by the first flag; every other type reports
        // disabled.
        if(entryPointType == TransactionEntryPointType.SERVLET ) {
            return  firstEnabled;
        } else {
            return false;
        }

    }

    // Restores an XOR-masked string constant.
    private static String decode(String obfuscated) {
        char[] cs = obfuscated.toCharArray();
        // Single-character constants get an extra XOR before the key loop.
        if (cs.length == 1)
            cs[0] = (char) (cs[0] ^ 0x31);
        return decode(cs);
    }

    private static String decode(char[] cs) {
        char[] chars = cs;
        for (int length = chars.length, index = 0; length > index; index++)
            chars[index] = (char) (chars[index] ^ "R\u001dqA1".charAt(index % 5));
        return new String(chars).intern();
    }
}
