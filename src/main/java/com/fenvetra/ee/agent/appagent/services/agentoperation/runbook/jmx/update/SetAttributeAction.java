/*
 * Defers an MBean attribute write until call, letting the executor choose the thread.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Sets an attribute of an MBean, for a {@link com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxCallExecutor}.
 */
class SetAttributeAction implements Callable<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    private final Attribute attribute;

    SetAttributeAction(MBeanAttributeUpdater updater, MBeanServer server, ObjectName name, Attribute attribute) {
        this.server = server;
        this.name = name;
        this.attribute = attribute;
    }

    public Object call() throws Exception {
        // setAttribute has no result, so call returns null. A JMX failure propagates out of call
        // instead.
        server.setAttribute(name, attribute);
        return null;
    }
}
