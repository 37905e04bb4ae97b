/*
 * Names a custom exit call after the receiving actor stored in an ExitPointState, and gives null
 * for any other record. The name is fixed when the record is made, so it is read here rather than
 * recomputed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NamedCustomExitCallProcessor;

/**
 * The backend of an actor's message (AkkaExitPointInterceptor): a custom exit call named, and identified, by the
 * receiving actor.
 */
final class ExitCall extends NamedCustomExitCallProcessor {

    @Override
    protected String nameOf(TransactionRecord record) {
        return record instanceof ExitPointState ? ((ExitPointState) record).getTargetName() : null;
    }
}
