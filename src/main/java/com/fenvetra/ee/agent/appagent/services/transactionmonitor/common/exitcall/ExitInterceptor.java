/*
 * Exit-call monitor for methods bound by a terminal exit-call rule. It is always enabled with
 * detail on, is not an entry point, and creates a CustomExitCall2 from the method environment for
 * each call. Its calls are reported under the CUSTOM exit point type, and it adds nothing extra to
 * snapshots. EntryInterceptor changes isEntryPoint to true and overrides injectCorrelation, which
 * this class refuses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The exit call of a terminal exit-call rule's method (bound by ExitCallRuleBinder): a CUSTOM exit call whose backend
 * is the rule's argument ({@link CustomExitCall2}). The call ends at a backend that continues no transaction, so no
 * correlation goes with it.
 */
public class ExitInterceptor extends AbstractExitCallMonitor {

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailedEnabled() {
        return true;
    }

    @Override
    protected boolean isEntryPoint() {
        return false;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment environment, ExitCallFrame frame) {
        // The frame is not used; the exit call is built from the method environment alone.
        return new CustomExitCall2(environment);
    }

    /** Not an entry point: the monitor never injects a correlation for it. */
    @Override
    protected void injectCorrelation(MethodExecutionEnvironment environment, TransactionContext5 transactionContext) {
        // Every call ends in UnsupportedOperationException, with the environment's string form as
        // the message; a subclass that is an entry point has to override this method.
        throw new UnsupportedOperationException(String.valueOf(environment));
    }

    /** The snapshot shows the backend the rule's argument names, nothing more. */
    @Override
    protected void handleSnapshot(MethodExecutionEnvironment environment, SnapshotExitCall call) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getName() {
        // Uses the runtime simple class name, so a subclass such as EntryInterceptor reports under
        // its own name.
        return getClass().getSimpleName();
    }
}
