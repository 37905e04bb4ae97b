/*
 * Bundles an MBean, the name to register it under and the service it belongs to, together with the
 * dynamic service manager, in final fields set once by the constructor. The fields are read only
 * through the static accessors, each of which takes the registration as its argument.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService2;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

import javax.management.ObjectName;

/**
 * An MBean registration that waits until an MBean server is there.
 */
class PendingMBeanRegistration {

    private final DynamicServiceManager manager;
    private final IDynamicMBeanBase mbean;
    private final ObjectName objectName;
    private final AgentService2 service;

    PendingMBeanRegistration(DynamicServiceManager manager, IDynamicMBeanBase mbean, ObjectName objectName,
                             AgentService2 service) {
        this.manager = manager;
        this.mbean = mbean;
        this.objectName = objectName;
        this.service = service;
    }

    /**
     * Returns the MBean to register; the other two accessors work the same way for the name and
     * the service.
     */
    static IDynamicMBeanBase getMBean(PendingMBeanRegistration registration) {
        return registration.mbean;
    }

    static ObjectName getObjectName(PendingMBeanRegistration registration) {
        return registration.objectName;
    }

    static AgentService2 getService(PendingMBeanRegistration registration) {
        return registration.service;
    }
}
