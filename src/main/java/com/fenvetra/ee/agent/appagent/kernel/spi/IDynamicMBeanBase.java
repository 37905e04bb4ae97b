package com.fenvetra.ee.agent.appagent.kernel.spi;

import javax.management.DynamicMBean;

/**
 * An MBean that a dynamically loaded service registers through the dynamic service manager.
 */
public interface IDynamicMBeanBase extends DynamicMBean {
}
