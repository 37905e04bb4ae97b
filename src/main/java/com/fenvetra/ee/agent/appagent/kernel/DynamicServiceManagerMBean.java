/*
 * A management interface whose getters report the registered services and object names as single
 * Strings, and whose operations switch one service by its name.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

/**
 * The dynamic service manager as a management bean: its state, the services it loaded, and the switching of each.
 */
public interface DynamicServiceManagerMBean extends IDynamicMBeanBase {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getRegisteredDynamicServices();

    String getDynamicServiceMBeanObjectNames();

    /**
     * The only listing returned as an array.
     */
    String[] getMBeanServerDomainNames();

    void activateService(String serviceName);

    void deactivateService(String serviceName);

    String getExternalServiceDirectory();

    void setExternalServiceDirectory(String directory);
}
