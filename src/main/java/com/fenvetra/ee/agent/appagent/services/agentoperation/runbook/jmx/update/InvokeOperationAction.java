/*
 * Captures an MBean invocation at construction and performs it in call, so the executor decides
 * which thread it runs on.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Invokes an operation of an MBean, for a {@link com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxCallExecutor}.
 */
class InvokeOperationAction implements Callable<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    private final String operation;
    private final Object[] args;
    private final String[] signature;

    InvokeOperationAction(MBeanAttributeUpdater updater, MBeanServer server, ObjectName name, String operation,
                          Object[] args, String[] signature) {
        this.server = server;
        this.name = name;
        this.operation = operation;
        // The arrays are kept by reference, so any change the caller makes before call runs is
        // seen by the invocation.
        this.args = args;
        this.signature = signature;
    }

    public Object call() throws Exception {
        // Returns the operation's result as the MBean gives it. Exceptions from invoke propagate
        // unchanged.
        return server.invoke(name, operation, args, signature);
    }
}
