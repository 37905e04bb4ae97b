/*
 * Captures the server, object name and attribute at construction and reads the attribute only when
 * call runs, so the read happens on whichever thread the executor chooses.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads an attribute of an MBean, for a {@link com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxCallExecutor}.
 */
class GetAttributeAction implements Callable<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    private final String attribute;

    GetAttributeAction(MBeanAttributeUpdater updater, MBeanServer server, ObjectName name, String attribute) {
        this.server = server;
        this.name = name;
        this.attribute = attribute;
    }

    public Object call() throws Exception {
        // JMX exceptions from getAttribute, such as those for an unknown attribute or MBean,
        // propagate out of call unchanged.
        return server.getAttribute(name, attribute);
    }
}
