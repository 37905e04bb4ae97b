/*
 * Read-only accessors that a Struts match rule compares against its criteria, with one
 * implementation for each Struts generation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;

/**
 * What a Struts action entry knows of the action it runs, as a Struts match rule (StrutsActionRuleMatcher) reads it:
 * the action's class, its name and the method invoked ({@link StrutsActionContext} for Struts 1 actions,
 * {@link ActionTargetDescriptor} for Struts 2 action proxies).
 */
public interface StrutsTransactionContext extends TransactionContext2 {

    String getActionClassName();

    String getActionName();

    String getMethodName();
}
