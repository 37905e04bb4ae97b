package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;

/**
 * The call data of an annotated controller method (the Spring bean entry point): a transaction begun on it is named
 * from the method's mapping annotation (EntryPointNameBuilder) rather than from the bean's class and method.
 */
public class EntryInvocationContext extends EjbInvocationContext {
}
