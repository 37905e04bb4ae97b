/*
 * A one-method view that gives the intercepted call's result and nothing else of the invocation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The current entry-point invocation of a thread, as the end of a POJO transaction reads it: the value the
 * intercepted method returned.
 */
public interface InvocationContext {

    Object getReturnedValue();
}
