/*
 * Every subclass constructor runs this one first. It registers the new object with the platform
 * MBean server, with the package name as the domain and the quoted type name as the type key. A
 * failed registration is only logged.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import org.apache.log4j.Logger;

import javax.management.ObjectName;
import java.lang.management.ManagementFactory;

/**
 * Base of the kernel's management beans: each registers itself with the platform MBean server under the type
 * name its subclass gives.
 */
public abstract class KernelSpiBase {

    protected final Logger logger;

    protected KernelSpiBase(Logger logger) {
        this.logger = logger;
        try {
            // getMBeanTypeName runs inside this constructor, before the subclass's own fields are
            // set, so it must not rely on them. A subclass in this package returning Foo is
            // registered as com.fenvetra.ee.agent.appagent.kernel.spi:type="Foo".
            ObjectName name = new ObjectName(getClass().getPackage().getName(), "type", ObjectName.quote(getMBeanTypeName()));
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, name);
        } catch (Exception e) {
            // A registration that fails, such as a duplicate name or a class the server rejects as
            // an MBean, is logged, and the object is still built.
            logger.warn("could not register management bean " + getClass().getName(), e);
        }
    }

    protected abstract String getMBeanTypeName();
}
