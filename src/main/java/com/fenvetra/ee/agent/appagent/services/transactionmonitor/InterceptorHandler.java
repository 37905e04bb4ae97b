/*
 * Lets an entry point's interceptors ask the detection logic whether a call starts a transaction,
 * under which name and business transaction, and which service endpoint it serves. All of these
 * take the thread's local context. The two detection checks differ only in whether a discovered
 * business transaction gets registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

/**
 * The business-transaction detection of one entry-point type ({@code common.AbstractTransactionDiscoverer} and its
 * subclasses), as an entry point's interceptors reach it through their {@link EntryPointHandler}: whether an entry
 * starts a transaction, its name, its business transaction and the service endpoint it serves.
 */
public interface InterceptorHandler {

    /** Whether the entry starts a transaction; a discovered business transaction is registered. */
    boolean shouldDiscoverTransaction(TransactionContext2 localContext, int markerIndex, DetectionContext detection);

    /** Whether the entry matches a transaction, without registering one discovered (a deferred entry). */
    boolean isTransactionMatched(TransactionContext2 localContext, int markerIndex, DetectionContext detection);

    /**
     * Takes the same local context and detection state as the two checks above, but with a
     * markerHash where they take a markerIndex.
     */
    String discoverBusinessTransactionName(TransactionContext2 localContext, int markerHash, DetectionContext detection);

    BusinessTransaction2 getOrCreateTransaction(String name, DiscoveryNamingConfig namingConfig, boolean discover);

    String applyNamingConfig(TransactionContext2 localContext, DiscoveryNamingConfig namingConfig, EntryPointHandler entryPointHandler);

    /**
     * Receives the full picture of the intercepted call alongside both transaction contexts: the
     * invoked object, the method name and descriptor, the argument values and the error code.
     */
    ServiceEndpoint resolveServiceEndpoint(TransactionContext3 txCtx, TransactionContext5 backendContext, Object invokedObject,
                                           String methodName, String methodDesc, Object[] paramValues, int errorCode,
                                           TransactionMonitor agentContext, EntryPointHandler entryPointHandler,
                                           TransactionContext2 localContext);

    ServiceEndpointFactory getServiceEndpointFactory();
}
