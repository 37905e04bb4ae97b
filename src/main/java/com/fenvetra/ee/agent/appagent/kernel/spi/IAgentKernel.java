/*
 * Services reach the kernel's shared parts through this: the JVM's Instrumentation handle, and the
 * install and logs directories as path strings.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

/**
 * The agent kernel: its configuration manager, the lifecycle manager of its services, and its directories.
 */
public interface IAgentKernel {

    IConfigManager getConfigManager();

    LifecycleRegistry getLifeCycleManager();

    String getInstallDir();

    String getLogsDir();

    Instrumentation getInstrumentation();
}
