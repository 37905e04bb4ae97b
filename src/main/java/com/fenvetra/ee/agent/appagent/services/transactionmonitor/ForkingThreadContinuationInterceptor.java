/*
 * Ties a method running on a forked thread to the transaction that handed it off, and detaches the
 * thread when the method returns. onMethodBeginTracked looks up the exit-call context registered
 * for the invoked object. If the thread already carries a transaction, it invalidates the pending
 * exit call and detaches that record. Otherwise, or when AgentFlags.branchFlag is set, it begins a
 * continuing transaction keyed by the context's continuation key, attaches the context as the
 * snippet, and ends the exit call as a custom async exit. onMethodEndTracked detaches the thread
 * in one of two ways depending on the object it receives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallSupport;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * Interceptor that continues a known transaction on a forked thread for the duration of its execution
 * and ends the continuation when the intercepted method returns.
 */
@Deprecated
public class ForkingThreadContinuationInterceptor extends AbstractBciInterceptor {

    private static final Logger LOG;
    public static final String NAME;
	public static final String DESCRIPTION;

    private static final int INTERCEPTOR_ID;
    private static final String[] MESSAGES;

    static {
        // The message array holds eight entries that are indexed by the debug calls below.
        // INTERCEPTOR_ID is the ordinal of ForkingThreadRunTrackerInterceptor in the registry's Id
        // enum, so reordering that enum changes the value getInterceptorId reports.
        String[] messages = new String[8];
        DESCRIPTION = decode(mask(""));
        NAME = decode(mask(""));
        messages[0] = decode(mask(""));
        messages[1] = decode(mask(""));
        messages[2] = decode(mask(""));
        messages[3] = decode(mask(""));
        messages[4] = decode(mask(""));
        messages[5] = decode(mask(""));
        messages[6] = decode(mask(""));
        messages[7] = decode(mask(""));
        MESSAGES = messages;
        LOG = Logger.getLogger(decode(mask("")));
        INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.ForkingThreadRunTrackerInterceptor.ordinal();
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int stateId) {
        // Without an exit-call context for the invoked object there is no continuation key to
        // resume, so nothing is begun and null is returned.
        ExitCallContext2 context = TransactionMonitorService3.getTransactionMonitor().getExitCallContext(invokedObject);
        if (context == null) {
            return null;
        }
        String transactionRecord = null;
        TransactionContext5 ctx = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (LOG.isDebugEnabled()) {
            LOG.debug(MESSAGES[7] + className + "" + methodName + MESSAGES[5] + ctx + MESSAGES[6] + context.getContinuationKey());
        }
        // A transaction is already on this thread. The pending exit call is marked invalid and the
        // thread's record is detached; with branchFlag false the method returns null here instead
        // of continuing.
        if (ctx != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(MESSAGES[4] + invokedObject.getClass().getName());
            }
            if (context.getExitCall() != null) {
                context.getExitCall().setValid(false);
            }
            // clear the current TransactionRecord state from the thread
            clearTransactionState(ctx);
            if (!AgentFlags.branchFlag) {
                return transactionRecord;
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(MESSAGES[3] + context);
        }
        // Begins a transaction continuing the one identified by the continuation key and adds the
        // current thread. A null result skips the snippet and exit-call steps entirely.
        transactionRecord = AgentDelegate.getTransactionDemarcator().beginContinuingTransactionAndAddCurrentThread(context.getContinuationKey(), null);
        //Update the context, end the exit point
        if (transactionRecord != null) {
            // The current transaction is read again so that it reflects the continuation just
            // begun, not the earlier ctx.
            ctx = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
            if (ctx != null) {
                ctx.setSnippet(context);
                List<ExitPointDescriptor> exitPoints = ctx.getExitPoints();
	            // The list must hold at least one exit point, because index size() - 1 is read.
	            String optionalExitPointName = exitPoints.get(exitPoints.size() - 1).getDisplayName();
                // Register the last exit point as a custom async exit point before ending it
                TransactionExitPointType exitPointType = TransactionExitPointType.CUSTOM_ASYNC;
                TransactionMonitorService3.getTransactionMonitor().getExitPointRegistry().register(optionalExitPointName, exitPoints, exitPointType);
                // The parent's exit call is ended with the same CUSTOM_ASYNC type it was just
                // registered under, so the registration and the ending agree.
                ExitCallSupport.endExitCall(context.getParentContext(), 0, exitPointType, true);
            }
        }
        return transactionRecord;
    }

    // State cleanup routines
    private void clearTransactionState(TransactionContext5 ctx) {
        // Acts only when a record is attached: the record is cleared first, then any snapshot's
        // pending exit call is discarded. With no record, the snapshot is left alone.
        TransactionRecord transactionRecord = ctx.getRecord();
        if (transactionRecord != null) {
            ctx.setRecord((TransactionRecord) null);
            //Ensure the appropriate cleanup for this transaction is performed
            if (ctx.hasSnapshot()) {
                Snapshot snapshot = ctx.getSnapshot();
                if (snapshot != null) {
                    snapshot.discardExitCall();
                }
            }
        }
    }


    public void onMethodEndTracked(Object obj, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object stateObj, int stateId) {
        // A Boolean obj removes the thread from the transaction named by its string form and
        // passes along any thrown exception; unless branchFlag is set, the method returns there.
        // Any other non-null obj ends the continuing transaction and removes the current thread.
        if (obj != null) {
            if (obj instanceof Boolean) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(MESSAGES[0] + obj);
                }
                // Remove the current thread from the transaction
                AgentDelegate.getTransactionDemarcator().removeCurrentThreadFromTransaction(obj.toString(), thrown);
                LOG.debug(MESSAGES[1]);
                if (!AgentFlags.branchFlag) {
                    return;
                }
            }
            // End the continuing transaction and detach the current thread from it
            AgentDelegate.getTransactionDemarcator().endContinuingTransactionAndRemoveCurrentThread();
            LOG.debug(MESSAGES[2]);
        }
   }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }


    /**
     * Returning true keeps onMethodEndTracked being called, and that call is where the thread is
     * detached from the continued transaction.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getPriority() {
        return 9700;
    }

    // Strings shorter than two characters get an extra mask on their first character
    private static char[] mask(String s) {
        // Only a length of exactly one is altered; an empty string passes through unchanged.
        // decode then rewrites the returned array in place.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x19;
        }
        return cs;
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, writing into the
     * given array, and interns the result.
     */
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 25;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
};
