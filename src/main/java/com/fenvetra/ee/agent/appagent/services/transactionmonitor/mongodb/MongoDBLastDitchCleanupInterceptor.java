/*
 * Clears an exit call still held in the current transaction's exit call frame after a MongoDB
 * command. Such a leftover exists when MongoDBCommandStartInterceptor stored a call and neither
 * the succeeded nor the failed interceptor took it. Begin-time handling does nothing. At method
 * end it acts only when a transaction exists and a call is still held, and it logs the leak before
 * clearing the slot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import org.apache.log4j.Logger;

public class MongoDBLastDitchCleanupInterceptor extends AbstractBciInterceptor implements MongoMonitorComponent {

    private static Logger log;
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    /**
     * Index 0 is logged when nothing is held, index 1 when a held call is dropped, and index 2
     * when there is no transaction.
     */
    private static final String[] messages;

    static {
        name = xorChars(decodeChars(""));
        description = xorChars(decodeChars(""));
        messages = new String[]{
                xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
        };
        log = Logger.getLogger(xorChars(decodeChars("")));
        // The ordinal of this interceptor's entry in the registry's Id enum.
        interceptorId = FastInterceptorClassRegistry.Id.MongoDBLastDitchCleanupInterceptor.ordinal();
    }

    /**
     * Returns null without doing any work; all handling happens at method end.
     */
    public Object onMethodBeginTracked(Object thisObj, String traceType, String tracedIdentifier, Object[] methodArguments, int decision) {
        return (null);
    }

    /**
     * No transaction, or nothing held, is logged at trace level and leaves the frame alone. A held
     * call is logged at debug level and then dropped.
     */
    public void onMethodEndTracked(Object thisObj, Object pojoObj, String traceType, String tracedIdentifier,
                                   Object methodArguments[], Throwable throwable, Object returnObject, int decision) {
        TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
        TransactionContext5 txc2 = agentContext.getCurrentTransaction();
        if (txc2 == null) {
            log.trace(messages[2]);
            return;
        }
        if (txc2.getExitCallFrame().getHeldExitCall() == null) {
            log.trace(messages[0]);
            return;
        }
        // Looks like we may have leaked an exit call!
        log.debug(messages[1]);
        // Only the slot is nulled; the held exit call is neither completed nor reported. Clearing
        // it stops a later succeeded or failed event from picking up the stale call.
        txc2.getExitCallFrame().setHeldExitCall(null);
    }

    /**
     * Always returns true, with no conditions.
     */
    public boolean shouldCallOnMethodEnd() {
        return (true);
    }

    public int getInterceptorId() {
        return (interceptorId);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return (description);
    }

    /**
     * Only a one-character input is XORed with a constant; longer inputs are returned unchanged.
     */
    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1)
            chars[0] ^= '\u005e';
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * resulting string.
     */
    private static String xorChars(char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 94;
                    break;
            }
            c ^= key;
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
