/*
 * Completes a MongoDB command that succeeded. It takes the exit call that
 * MongoDBCommandStartInterceptor placed in the current transaction's exit call frame and clears
 * that slot. Both tracking hooks return true, and captureExitCallState copies the call's BSON text
 * into the snapshot detail. Unlike the failed interceptor, it records no error and does not
 * override onMethodEndTracked. If no start event stored a call, createExitCallState returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

public class MongoDBCommandSucceededInterceptor extends ExitPointInterceptor {

    private static Logger log;
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    /**
     * Index 0 is logged when there is no transaction, and index 1 when the record is not a
     * MongoDBExitCall.
     */
    private static final String[] messages;

    static {
        // Each constant is built once at class load through decodeChars and then xorChars.
        name = xorChars(decodeChars(""));
        description = xorChars(decodeChars(""));
        messages = new String[]{
                xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
        };
        log = Logger.getLogger(xorChars(decodeChars("")));
        // Taken from the registry's Id enum ordinal, so the value follows that enum's order.
        interceptorId = FastInterceptorClassRegistry.Id.MongoDBCommandSucceededListenerInterceptor.ordinal();
    }


    /**
     * With no transaction it returns null without touching the frame. Otherwise it hands back the
     * held call and empties the slot for the next command.
     */
    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 txc, AbstractExitPointInterceptor exitPoint,
                                                    Object thisObj, String node, String operation, Object[] methodArguments, int decision) {
        // The exit call was set up at "started" time by the command listener.
        TransactionContext5 txc2 = txc.getTransaction();
        if (txc2 == null) {
            log.debug(messages[0]);
            return (null);
        }

        ExitCallFrame ecf = txc2.getExitCallFrame();
        MongoDBExitCall exitCall = (MongoDBExitCall) ecf.getHeldExitCall();

        // Now clear the held exit call.
        ecf.setHeldExitCall(null);

        return (exitCall);
    }

    @Override
    public int getInterceptorId() {
        return (interceptorId);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return (description);
    }

    /**
     * Returning true from both tracking hooks is the reverse of the start interceptor, which
     * returns false from both.
     */
    @Override
    protected boolean shouldTrackExitCall() {
        return (true);
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord txr) {
        return (true);
    }

    /**
     * A record of another type is logged at debug level, and the snapshot gets no detail string.
     */
    @Override
    protected void captureExitCallState(TransactionRecord txr, Object thisObj, String node,
                                        String operation, Object[] methodArguments, Throwable throwable, Object returnObject, SnapshotExitCall snapshotCall) {
        if (!(txr instanceof MongoDBExitCall)) {
            log.debug(messages[1]);
            return;
        }
        MongoDBExitCall exitCall = (MongoDBExitCall) txr;
        snapshotCall.setDetailString(exitCall.getBson());
    }

    /**
     * Only a single-character input is XORed with a constant; other inputs pass through unchanged.
     */
    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1)
            chars[0] ^= '\u0017';
        return chars;
    }

    /**
     * Each character is XORed with the key for its index modulo 5, so index 5 reuses the case 0
     * key. The interned string is returned.
     */
    private static String xorChars(char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 23;
                    break;
            }
            c ^= key;
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
