/*
 * The field is static, so one kernel service is shared by every user of the class, and protected,
 * so only this package and subclasses set it.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.KernelService;

/**
 * Holds the kernel flavour (full application, POJO...) that the implementation loader picked.
 */
public class KernelServiceProvider {

    protected static KernelService kernelService;
}
