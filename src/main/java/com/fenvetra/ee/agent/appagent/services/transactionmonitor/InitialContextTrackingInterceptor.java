/*
 * Marks the current transaction as being inside the intercepted call for as long as that call
 * runs. On method entry it looks up the thread's current transaction, sets its in-initial-context
 * flag and hands that same transaction back as the interceptor state. On method exit it receives
 * that state and clears the flag. Entry and exit are linked only through the returned state
 * object, which is why the interceptor asks for the end callback but declines parameters at entry
 * and the return value at exit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import org.apache.log4j.Logger;

public class InitialContextTrackingInterceptor extends AbstractBciInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.Id.InitialContextInterceptor.ordinal();
    static final Logger LOG = Logger.getLogger(decode(toChars("")));
    private static final String NAME = decode(toChars(""));
    private static final String DESCRIPTION = decode(toChars(""));
    private static final String ENCODED_STRINGS[] = new String[]{decode(toChars("")), decode(toChars(""))};

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    /**
     * Must stay true: without the end callback the flag set on entry would never be cleared, and
     * the transaction would stay marked after the call returned.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    public Object onMethodBeginTracked(Object invokedObject, String invokedObjectClassName,
        String signature, Object[] paramValues, int transactionDataIndex) {

        // With no active transaction nothing is flagged and null is returned, which the end hook
        // treats as nothing to undo.
        final TransactionContext5 transaction = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();

        if (transaction != null) {

            if (LOG.isDebugEnabled()) {
                LOG.debug(ENCODED_STRINGS[0]
                    + MethodExecutionEnvironment.toString(invokedObject, invokedObjectClassName, signature,
                        paramValues));
            }

            transaction.setInInitialContext(true);

        }

        // Returning the transaction itself, rather than looking it up again at exit, means the
        // flag is cleared on the same object that set it, even if the thread's current transaction
        // changes during the call.
        return transaction;

    }

    public void onMethodEndTracked(Object state,
                                   final Object invokedObject,
                                   final String invokedObjectClassName,
                                   final String signature,
                                   final Object[] paramValues,
                                   final Throwable exceptionThrown,
                                   final Object returnValue,
                                   int transactionDataIndex) {

        // A null state means entry found no transaction, so there is no flag to clear.
        if (state == null) { return; }

        TransactionContext5 transaction = (TransactionContext5)state;

        if (LOG.isDebugEnabled()) {
            LOG.debug(ENCODED_STRINGS[1]
                + MethodExecutionEnvironment.toString(invokedObject, invokedObjectClassName, signature,
                    paramValues, exceptionThrown, returnValue));

        }

        // The flag is cleared whether the call returned normally or threw, since exceptionThrown
        // is used only for logging.
        transaction.setInInitialContext(false);
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    // First step of the string constant cipher: a single character is pre-masked.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x38;
        }
        return chars;
    }

    // XOR-decodes a string constant with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
