/*
 * Plain public fields that an exit point fills for one finished exit call and the reporters read;
 * nothing is validated or copied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * What an exit point reports about one finished exit call: its type and name, the backend it reached, its custom
 * exit-point id, duration, whether it failed and whether its time is counted. Kept on the call's
 * {@link TransactionRecord} and handed to the exit-call reporters.
 */
public class TransactionDetails {
    public TransactionExitPointType exitPointType;
    public String exitPointName;
    public String componentId;
    public ExitCallInfo exitCallInfo;
    public long customId;
    /**
     * Says whether customId holds an id, because a long field has no null to mark it as unset.
     */
    public boolean hasCustomId;
    public int duration;
    public boolean error;
    public boolean timeTaken;
}
