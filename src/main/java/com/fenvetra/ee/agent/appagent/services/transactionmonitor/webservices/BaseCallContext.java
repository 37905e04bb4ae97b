/*
 * A base for call contexts that keep the intercepted call's execution environment for subclasses
 * to read names from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/** A {@link CallContext} read from the intercepted call's execution environment. */
public abstract class BaseCallContext implements CallContext {

    /**
     * Set once in the constructor, for subclasses to read in their getters.
     */
    protected final MethodExecutionEnvironment environment;

    protected BaseCallContext(MethodExecutionEnvironment environment) {
        this.environment = environment;
    }
}
