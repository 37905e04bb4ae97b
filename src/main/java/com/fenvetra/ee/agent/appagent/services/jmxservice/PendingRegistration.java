/*
 * Remembers an MBean and its ObjectName so that registerMBean can be called on the registrar
 * later, when register is invoked.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import javax.management.ObjectName;

/**
 * An MBean whose registration waits for the registrar's delay to pass.
 */
class PendingRegistration {

    private final DeferredMBeanRegistrar registrar;
    private final Object mbean;
    private final ObjectName name;

    PendingRegistration(DeferredMBeanRegistrar registrar, Object mbean, ObjectName name) {
        this.registrar = registrar;
        this.mbean = mbean;
        this.name = name;
    }

    void register() {
        registrar.registerMBean(mbean, name);
    }
}
