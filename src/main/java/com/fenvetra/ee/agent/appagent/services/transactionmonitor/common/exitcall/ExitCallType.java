/*
 * Abstract base for kinds of exit call. Subclasses give a public name and, visible to subclasses
 * and this package, the exit point type their calls are reported under.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * A kind of exit call (HTTP, custom...): its name and the exit point type its calls are reported under.
 */
public abstract class ExitCallType {

    protected abstract TransactionExitPointType getExitPointType();

    public abstract String getName();
}
