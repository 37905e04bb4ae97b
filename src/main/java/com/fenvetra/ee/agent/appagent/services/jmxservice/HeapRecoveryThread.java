/*
 * A daemon thread that checks heap usage every CHECK_INTERVAL_MS until usage is below the
 * monitor's recovery threshold. It then detaches itself from the monitor, clears the
 * agent-disabled flag on BaseMethodInterceptorDelegatorBoot and enables the services again through
 * the lifecycle registry. An interrupt while it waits ends the thread without enabling anything.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import org.apache.log4j.Logger;

import java.lang.management.MemoryUsage;

/**
 * After the heap monitor disabled the agent, waits until the heap is back below the recovery threshold, then enables
 * the agent's services and interceptors again.
 */
class HeapRecoveryThread extends Thread {

    private static final Logger logger = Logger.getLogger(HeapRecoveryThread.class);
    static final long CHECK_INTERVAL_MS = 30000L;

    private final HeapMemoryMonitor monitor;
    private final LifecycleRegistry lifeCycleManager;
    private final MetricsSource memory;

    HeapRecoveryThread(HeapMemoryMonitor monitor, LifecycleRegistry lifeCycleManager, MetricsSource memory) {
        super("heap-recovery");
        // Daemon, so a thread that is still waiting never keeps the JVM from exiting.
        setDaemon(true);
        this.monitor = monitor;
        this.lifeCycleManager = lifeCycleManager;
        this.memory = memory;
    }

    public void run() {
        try {
            while (!isRecovered()) {
                Thread.sleep(CHECK_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            return;
        }
        logger.info("heap usage is below the recovery threshold: enabling the agent again");
        monitor.clearRecoveryThread(this);
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
        lifeCycleManager.enableServices();
    }

    private boolean isRecovered() {
        MemoryUsage usage = memory == null ? null : memory.getHeapMemoryUsage();
        // Unknown usage (no source, no reading, or no defined maximum) counts as recovered.
        // Example: with a max of 1000 MB and a threshold of 0.7 the limit is 700 MB, so 650 MB
        // used is recovered and 720 MB is not.
        return usage == null || usage.getMax() <= 0
                || usage.getUsed() < (long) (usage.getMax() * monitor.getRecoveryThreshold());
    }
}
