/*
 * A strategy for finding an entry's endpoint from the match rules and the current transaction
 * context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;

/**
 * One way of finding the service endpoint of an entry (ServiceEndpointDetector asks each in turn): by the custom
 * match points, by the excluded match points, or by discovery naming.
 */
public interface ServiceEndpointResolver {

    /**
     * It takes everything it needs as arguments, so an implementation need not keep per-entry
     * state.
     */
    ServiceEndpoint resolve(ServiceEndpointMatchRules rules, TransactionContext2 tranContext, MatchPointMatcher matchPointMatcher,
                            EntryPointHandler entryPointHandler, InterceptorHandler interceptorHandler);
}
