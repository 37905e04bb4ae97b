/*
 * Stores a reflected value from an invocation's returned object into the snapshot of the current
 * transaction. recordReturnedValue reads the returned value from the invocation context, invokes a
 * named method on it reflectively, and adds the String result to the TransactionData snapshot
 * under a fixed key. It stops with a debug message when the invocation context, returned value or
 * transaction data is null, and logs reflection failures as errors unless they are suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionData;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * Package-private static helper whose only state is its message table.
 */
class TransactionMethodDispatch {
    static void recordReturnedValue(TransactionContext5 transactionContext, Logger log, InvocationContext tci) {
        // A null invocation context is reported before anything else is read.
        if (tci == null) {
            log.debug(strings[5]);
            return;
        }
        Object returnedValue = tci.getReturnedValue();
        // Transaction data is fetched here but tested only after the returned value, so a null
        // returned value is the message logged when both are null.
        TransactionData td = transactionContext.getTransactionData();
        if (returnedValue == null) {
            log.debug(strings[3]);
            return;
        }
        if (td == null) {
            log.debug(strings[2]);
            return;
        }
        Snapshot eventSnapshot = td.getSnapshot();
        try {
            // strings[1] names the method invoked and strings[4] is the snapshot key; a result
            // that is not a String throws ClassCastException, which this catch does not handle.
            eventSnapshot.addData(strings[4], (String) ReflectionUtil.invokeMethod(returnedValue, strings[1]));
        }
        catch (ReflectionException2 e) {
            // Suppressed reflection exceptions are dropped without logging; others are logged at
            // error level together with the exception.
            if (!e.isSuppressed()) {
                log.error(strings[0], e);
            }
        }
    }

    /**
     * Six message fragments used by recordReturnedValue: an error message, a method name, three
     * debug messages and a snapshot key, filled once by the static initialiser.
     */
    private static final String[] strings;

    // Decodes the obfuscated message strings.
    static {
        // Each of the six fragments is XORed per character with a key chosen by index modulo 5 and
        // interned into its slot in order.
        String[] decoded = new String[6];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[0] = new String(chars).intern();
        // The following blocks repeat the same loop with the same key cycle for the next slot.
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[1] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[2] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[3] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[4] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[5] = new String(chars).intern();
        // The array is published only after all six slots are filled.
        strings = decoded;
    }
}
