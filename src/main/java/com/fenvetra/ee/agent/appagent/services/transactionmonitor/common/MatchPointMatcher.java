/*
 * Pluggable rule check used by MatchPointSelector for each enabled point.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Tells whether an entry point's request data matches one match rule of a custom match point or exclude rule.
 */
public interface MatchPointMatcher {

    /**
     * MatchPointSelector passes the point's name as ruleName and always passes false for option.
     */
    boolean matches(TransactionContext2 context, IMatchPointRule rule, String ruleName, boolean option);
}
