/*
 * PrivilegedAction that gathers matching MBeans into a list and returns them as an array. The
 * lookup itself is JmxOperationHandler.collectBeansFor, called with null and false as fixed
 * arguments. The server, objectName and query fields are package-visible and mutable, so each run
 * uses whatever was assigned last.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Queries the app server's own beans, under its server bean, run through the app server's privileged call. The
 * handler sets the server, the server bean and the query before each run.
 */
class AgentBeanQueryAction implements PrivilegedAction<MBean[]> {

    private final JmxOperationHandler handler;
    MBeanServer server;
    ObjectName objectName;
    MBeanQuery query;

    AgentBeanQueryAction(JmxOperationHandler handler, MBeanQuery query) {
        this.handler = handler;
        this.query = query;
    }

    public MBean[] run() {
        List<MBean> beans = new ArrayList<MBean>();
        JmxOperationHandler.collectBeansFor(handler, beans, null, query, false, objectName, server);
        // Passing an array of the exact size lets toArray fill it directly.
        return beans.toArray(new MBean[beans.size()]);
    }
}
