package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;

/** An exit call an exit-call monitor made (AbstractExitCall and its subclasses): what identifies its backend. */
public interface ExitCall {

    /** The identity of the call's backend, or null. */
    ExitCallIdentity buildExitCall2();

    /** Whether the call is to be reported. */
    boolean isEnabled();
}
