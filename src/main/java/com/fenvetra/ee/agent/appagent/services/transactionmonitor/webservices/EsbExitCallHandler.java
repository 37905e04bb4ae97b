/*
 * Reports each intercepted call as an ESB exit under one fixed display name. reportExit stores
 * that name on the record and then passes it to the base class's processExitCall. The
 * display-name, identifying-properties and exit-point-type overrides return only that fixed name,
 * a one-entry map pairing identifyingKey with it, and TransactionExitPointType.ESB. The three
 * value-lookup methods write a trace message and return null. Every string is built once, at class
 * load, by passing a literal through decodeChars and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class EsbExitCallHandler extends AbstractExitCallProcessor {

    /**
     * Key of the single identifying property; its value is always displayName, so every exit from
     * this handler carries the same identity.
     */
    private static final String identifyingKey;
    private static final String displayName;

    private static final Logger log;
    private static final String[] messages;

    static {
        // Holds the trace messages that the three lookup methods index as 0, 1 and 2.
        messages = new String[3];

        identifyingKey = decodeString(decodeChars(""));

        displayName = decodeString(decodeChars(""));

        messages[0] = decodeString(decodeChars(""));

        messages[1] = decodeString(decodeChars(""));

        messages[2] = decodeString(decodeChars(""));

        log = Logger.getLogger(decodeString(decodeChars("")));
    }


    @Override
    public String[] newValueArray() {
        if (log.isTraceEnabled()) {
            log.trace(messages[2]);
        }

        // Supplies no value array; the method's only other effect is the trace line.
        return null;
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord record, Object value) {
        if (log.isTraceEnabled()) {
            log.trace(messages[1]);
        }

        return null;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord record, Object value) {
        if (log.isTraceEnabled()) {
            log.trace(messages[0]);
        }

        return null;
    }

    @Override
    public void reportExit(Object invokedObject, String className, String methodName, Object[] args, Throwable thrownException, Object returnValue, ExitCallFrame frame, TransactionRecord record) {
        ((CustomExitPoint) record).setResolvedName(displayName);
        super.processExitCall(invokedObject, className, methodName, args, thrownException, returnValue, record, displayName);
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] args, Throwable thrownException, Object returnValue, TransactionRecord record, Map<String, String> properties, Map<String, String> extraProperties) {
        return displayName;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.ESB;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] args, Throwable thrownException, Object returnValue, TransactionRecord record) throws Exception {
        Map<String, String> toReturn;
        toReturn = new HashMap<String, String>();
        // The map always has exactly one entry.
        toReturn.put(identifyingKey, displayName);

        return toReturn;
    }

    /**
     * Rewrites the given array in place by XOR-ing each char with one of five keys chosen by its
     * index mod 5 (index 6 uses 0x35 because 6 % 5 = 1), then returns the interned String so equal
     * results share one instance.
     */
    private static String decodeString(char[] param0) {
        int defaultEncOffset = 0;
        int len = param0.length;

        for (int offset = defaultEncOffset; offset < len; offset++) {
            char d2 = param0[offset];
            switch (offset % 5) {
                case 0: {
                    param0[offset] = (char) (d2 ^ 0x23);
                    break;
                }
                case 1: {
                    param0[offset] = (char) (d2 ^ 0x35);
                    break;
                }
                case 2: {
                    param0[offset] = (char) (d2 ^ 0x1b);
                    break;
                }
                case 3: {
                    param0[offset] = (char) (d2 ^ 0x18);
                    break;
                }
                default: {
                    param0[offset] = (char) (d2 ^ 0x41);
                }
            }
        }

        return new String(param0).intern();
    }

    /**
     * Copies the literal into a new array, so decodeString never alters the literal. A one-char
     * array also gets XOR 0x41 here, which decodeString then follows with 0x23 at index 0, giving
     * a combined mask of 0x62.
     */
    private static char[] decodeChars(String param2) {
        char[] data = param2.toCharArray();
        if (data.length == 1) {
            data[0] ^= 0x41;
        }
        return data;
    }
}
