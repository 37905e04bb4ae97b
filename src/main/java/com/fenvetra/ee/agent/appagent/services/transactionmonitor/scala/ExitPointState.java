/*
 * Records an actor's outgoing message and keeps the target's printed form as the exit call's name,
 * captured once when the record is made.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;

/**
 * The record of a message an actor sends (AkkaExitPointInterceptor): the receiving actor's reference names the call.
 * Akka's own accessors of the reference are reached under hidden names elsewhere, so the name is the reference as it
 * prints itself.
 */
final class ExitPointState extends TransactionRecord {

    private final String targetName;

    private ExitPointState(AbstractExitPointInterceptor interceptor, Object target) {
        super(interceptor);
        // String.valueOf turns a null target into "null" instead of throwing.
        this.targetName = String.valueOf(target);
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    static ExitPointState create(AbstractExitPointInterceptor interceptor, Object target) {
        return new ExitPointState(interceptor, target);
    }

    String getTargetName() {
        return targetName;
    }
}
