/*
 * The setter receives the name that IDynamicServiceManager.registerMBean registered the bean
 * under; the getter reads that name back.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import javax.management.ObjectName;

/**
 * An MBean that the dynamic service manager registers for a service (or for itself): it is told the name it is
 * registered under.
 */
public interface IDynamicMBeanBase {

    ObjectName getObjectName();

    void setObjectName(ObjectName objectName);
}
