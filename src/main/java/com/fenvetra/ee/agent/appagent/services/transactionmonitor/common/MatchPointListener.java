/*
 * Optional second role of a MatchPointMatcher that lets a matched rule rename the transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * A matcher whose rules may split a matched transaction: renders the name of the split transaction from the request
 * (null when the rule does not split it).
 */
public interface MatchPointListener {

    /**
     * MatchPointSelector passes the point's business transaction name as ruleName and a new Flag;
     * a non-null result replaces the point's own name.
     */
    String resolveName(TransactionContext2 context, IMatchPointRule rule, String ruleName, Flag flag);
}
