/*
 * While a discovery session is active, collects type-qualified names of business transactions
 * reported through markDiscovered and its two wrappers. Each session operation drains them into a
 * DiscoveredTransactionsResult. handleOperation also copies any TransientBTDiscoveryConfig
 * parameter into the monitor's transient config holder. stopSession clears both the pending names
 * and that config before the base class ends the session. The set is the only shared state, and
 * every access to it is synchronized on the set itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.commonservices.AbstractTransientOperationHandler;
import com.fenvetra.ee.agent.commonservices.ServiceUplinkChannel;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transientoperations.DiscoveredTransactionsResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Serves the controller's business-transaction discovery sessions: while a session is open, the business
 * transactions the registry discovers or creates are collected, and each operation of the session is answered with
 * those found since the last answer, stamped with the controller's time. The session's discovery configuration is
 * the monitor's transient configuration until the session stops.
 */
public class BtDiscoveryHandler extends AbstractTransientOperationHandler {

    /**
     * Insertion-ordered and free of duplicates, so a transaction met many times between two
     * answers is reported once, in the order first met; each entry is the entry-point type, a
     * colon, then the name.
     */
    private final Set<String> discovered = new LinkedHashSet<String>();

    public BtDiscoveryHandler(SkewHandler skewHandler) {
        super(skewHandler);
    }

    /** The registry met a transaction of this name and type (registered with the controller or not). */
    public void markDiscovered(String name, TransactionEntryPointType type, boolean registered) {
        // Names that arrive while no session is active, and null names, are dropped; the
        // registered flag plays no part in what is stored.
        if (isActive() && name != null) {
            synchronized (discovered) {
                discovered.add(type + ":" + name);
            }
        }
    }

    /** The registry created a business transaction. */
    public void onTransactionCreated(BusinessTransaction2 transaction) {
        if (transaction != null) {
            // Registration is derived from the id: any id above zero counts as registered, so 0 or
            // -1 does not.
            markDiscovered(transaction.getDisplayName(), transaction.getEntryPointType(), transaction.getId() > 0L);
        }
    }

    /** A call of a transaction ended (told by the listener of ended calls): its business transaction is discovered. */
    public void notifyCallEnded(ExitCallContext2 call) {
        // The call must not be null; a call whose business transaction is null is ignored by
        // onTransactionCreated.
        onTransactionCreated(call.getBusinessTransaction());
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY;
    }

    public TransientEventData handleOperation(TransientEvent operation) {
        onSessionChanged(operation.getSessionId());
        if (operation.getNvpList() != null) {
            for (ITransientOperationParameters parameters : operation.getNvpList()) {
                if (parameters instanceof TransientBTDiscoveryConfig) {
                    // Every TransientBTDiscoveryConfig in the list is applied in turn, so when
                    // there are several the last one stays in force.
                    TransactionMonitorService3.getTransactionMonitor().getTransientConfigHolder()
                            .setDiscoveryConfig((TransientBTDiscoveryConfig) parameters);
                }
            }
        }
        DiscoveredTransactionsResult result = new DiscoveredTransactionsResult();
        // Copying and clearing under one lock means a name added concurrently lands either in this
        // answer or in a later one and is never lost between the copy and the clear.
        synchronized (discovered) {
            // With nothing discovered since the last answer, the result carries an empty array.
            result.setTransactions(discovered.toArray(new String[discovered.size()]));
            discovered.clear();
        }
        return answer(operation, new ITransientOperationResult[] {result});
    }

    public void scheduleOperations(Set<TransientEvent> operations, ServiceUplinkChannel channel) {
        // A null or empty batch sends nothing, not even an empty reply.
        if (operations == null || operations.isEmpty()) {
            return;
        }
        deliver(processOperations(operations), channel);
    }

    public void stopSession(String stoppedSessionId) {
        // Only a stop for this handler's current session clears the names and config; any other id
        // goes straight to the base class.
        if (stoppedSessionId != null && stoppedSessionId.equals(getSessionId())) {
            synchronized (discovered) {
                discovered.clear();
            }
            // Drops the discovery config that handleOperation installed so it no longer applies
            // once the session is over.
            TransactionMonitorService3.getTransactionMonitor().getTransientConfigHolder().setDiscoveryConfig(null);
        }
        // Reached for every id, matching or not, and always after the local cleanup.
        super.stopSession(stoppedSessionId);
    }
}
