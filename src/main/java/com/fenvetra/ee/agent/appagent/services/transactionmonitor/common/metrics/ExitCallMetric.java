/*
 * Holds a named exit call's count together with the identifying properties and exit point type
 * taken from its ExitCallInfo at construction; toString renders all four for the diagnostics log.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;

import java.util.Map;

/**
 * Internal representation of an exit call metric
 */
class ExitCallMetric {

    String name;
    /**
     * Starts at zero; package-visible, like name and identifyingProperties.
     */
    Counter counter;
    Map<String, String> identifyingProperties;
    private TransactionExitPointType exitPointType;
    final TransactionMetricsTracker owner;

    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    public ExitCallMetric(TransactionMetricsTracker owner, String name, ExitCallInfo callInfo) {
        this.owner = owner;
        this.name = name;
        // Only the properties and the exit point type are taken from callInfo; the call info
        // object itself is not kept.
        this.identifyingProperties = callInfo.getIdentifyingProperties();
        this.exitPointType = callInfo.getExitPointType();
        this.counter = new SimpleCounter(0);
    }

    /**
     * Label order differs from array order: strings[0] before the name, which is followed by a
     * quote, then strings[3] with the counter, strings[2] with the properties, and strings[1] with
     * the exit point type, closed by a brace.
     */
    public String toString() {
        return strings[0] +
                name + '\'' +
                strings[3] + counter +
                strings[2] + identifyingProperties +
                strings[1] + exitPointType +
                '}';
    }

    /**
     * Position-keyed XOR transform with this class's own five keys, the same shape as in the
     * sibling classes; the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = chars.length;
        for (int j = 0; j < i; j++) {
            char ch = chars[j];
            switch (j % 5) {
                case 0:
                    ch = (char) (ch ^ 0x11);
                    break;
                case 1:
                    ch = (char) (ch ^ 0x15);
                    break;
                case 2:
                    ch = (char) (ch ^ 0x62);
                    break;
                case 3:
                    ch = (char) (ch ^ 0x11);
                    break;
                case 4:
                    ch = (char) (ch ^ 0x10);
                    break;
            }
            chars[j] = ch;
        }
        return new String(chars).intern();
    }
}
