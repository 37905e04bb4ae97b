/*
 * Extends NameRule so that a replacement demarcator reports the totals of the one it replaced:
 * both counts add a fixed carried value to what the superclass counts itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

/**
 * The demarcator of standard mode (the engine it is handed on a mode switch binds nothing of its own here). A
 * demarcator that replaces another on a mode switch carries its counts on.
 */
public class DefaultMonitor extends NameRule {

    /**
     * Zero for a fresh demarcator and the handed-in counts after a mode switch; never changed
     * afterwards.
     */
    private final int carriedActive;
    private final int carriedCompleted;

    public DefaultMonitor(IConfigManager configManager, EnvironmentInfo environmentInfo, ConfigData configData,
                          TransactionMonitor transactionMonitor) {
        super(configManager, environmentInfo, configData, transactionMonitor);
        this.carriedActive = 0;
        this.carriedCompleted = 0;
    }

    public DefaultMonitor(IConfigManager configManager, EnvironmentInfo environmentInfo, IBciEngine bciEngine,
                          int activeCount, int completedCount, TransactionMonitor transactionMonitor) {
        // This constructor receives no ConfigData, so the segment length and the segment count
        // come from the adapter's defaults.
        super(configManager, environmentInfo, TransactionMonitorAdapter.DEFAULT_SEGMENT_LENGTH,
                TransactionMonitorAdapter.DEFAULT_MAX_SEGMENTS, transactionMonitor);
        this.carriedActive = activeCount;
        this.carriedCompleted = completedCount;
    }

    @Override
    public int getActiveCount() {
        // Example: 3 active transactions carried over plus 2 begun since the switch report 5.
        return carriedActive + super.getActiveCount();
    }

    @Override
    public int getCompletedCount() {
        return carriedCompleted + super.getCompletedCount();
    }
}
