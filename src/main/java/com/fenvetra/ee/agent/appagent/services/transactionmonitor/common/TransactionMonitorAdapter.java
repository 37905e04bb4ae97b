/*
 * Counts request-mode transactions on top of the counts of the demarcator it replaced. A fresh
 * demarcator starts from zero with its given configuration. A successor takes the counts handed
 * over and the default tracker size. Both getters add the carried number to the superclass's live
 * count.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

/**
 * The demarcator of primary (request) mode: transactions are begun and ended per request on the monitor's
 * thread contexts. A demarcator that replaces another on a mode switch carries its counts on.
 */
public class TransactionMonitorAdapter extends NameRule {

    /** Segment length and count of the transaction tracker when no configuration is given. */
    static final int DEFAULT_SEGMENT_LENGTH = 60;
    static final int DEFAULT_MAX_SEGMENTS = 500;

    private final int carriedActive;
    private final int carriedCompleted;

    public TransactionMonitorAdapter(IConfigManager configManager, EnvironmentInfo environmentInfo, ConfigData configData,
                                     TransactionMonitor transactionMonitor) {
        super(configManager, environmentInfo, configData, transactionMonitor);
        this.carriedActive = 0;
        this.carriedCompleted = 0;
    }

    public TransactionMonitorAdapter(IConfigManager configManager, EnvironmentInfo environmentInfo, int activeCount,
                                     int completedCount, TransactionMonitor transactionMonitor) {
        // A successor gets no ConfigData, so the tracker is sized by the defaults: 60 per segment
        // and 500 segments.
        super(configManager, environmentInfo, DEFAULT_SEGMENT_LENGTH, DEFAULT_MAX_SEGMENTS, transactionMonitor);
        this.carriedActive = activeCount;
        this.carriedCompleted = completedCount;
    }

    @Override
    public int getActiveCount() {
        // With 3 active carried over and 2 running now, this reports 5; the carried part never
        // changes after construction.
        return carriedActive + super.getActiveCount();
    }

    @Override
    public int getCompletedCount() {
        return carriedCompleted + super.getCompletedCount();
    }
}
