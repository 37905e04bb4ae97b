/*
 * Carries the arguments of one static JmxOperationHandler.collectBeansFor call so that the call
 * can be handed over as a PrivilegedAction and run later. run passes every captured value on
 * unchanged and returns the Boolean that the call gives.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.security.PrivilegedAction;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Collects the beans of one MBean server for a JMX query, run through the app server's privileged call.
 */
class BeanCollectionAction implements PrivilegedAction<Boolean> {

    private final JmxOperationHandler handler;
    /**
     * The list the collected beans go into is kept by reference, not copied, so the caller and
     * this action share it.
     */
    private final List<MBean> beans;
    private final QueryExp queryExp;
    private final MBeanQuery query;
    private final boolean namesOnly;
    private final ObjectName objectName;
    private final MBeanServer server;

    BeanCollectionAction(JmxOperationHandler handler, List<MBean> beans, QueryExp queryExp, MBeanQuery query,
                         boolean namesOnly, ObjectName objectName, MBeanServer server) {
        this.handler = handler;
        this.beans = beans;
        this.queryExp = queryExp;
        this.query = query;
        this.namesOnly = namesOnly;
        this.objectName = objectName;
        this.server = server;
    }

    /** @return whether the bean limit was reached. */
    public Boolean run() {
        // The handler is passed in as an argument because collectBeansFor is static.
        return JmxOperationHandler.collectBeansFor(handler, beans, queryExp, query, namesOnly, objectName, server);
    }
}
