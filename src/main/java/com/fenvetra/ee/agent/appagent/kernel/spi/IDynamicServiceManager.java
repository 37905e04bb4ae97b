/*
 * registerMBean ties a bean to the AgentService2 that owns it and returns an ObjectName;
 * deregisterMBean takes a name to undo a registration.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import org.apache.log4j.Logger;

import javax.management.ObjectName;

/**
 * What the dynamic service manager offers the services it loads at run time.
 */
public interface IDynamicServiceManager {

    ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName objectName, AgentService2 service);

    void deregisterMBean(ObjectName objectName);

    String getNodeProperty(String key);

    Logger createLogger(String loggerName);
}
