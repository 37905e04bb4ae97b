package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

/**
 * Has a log monitor collect (such as a thread dump) every interval, a limited number of times.
 */
public class ExitCallRule {

    private static final Logger logger = Logger.getLogger(ExitCallRule.class);

    /** How many collections were made, of how many allowed. */
    static final class Counter {
        private final int limit;
        private int count;
        private volatile boolean exhausted;

        Counter(int limit) {
            this.limit = limit;
        }

        int getCount() {
            return count;
        }

        int getLimit() {
            return limit;
        }

        void increment() {
            count++;
        }

        void setExhausted(boolean exhausted) {
            this.exhausted = exhausted;
        }
    }

    private final LogMonitor collector;
    private final Counter counter;
    private volatile boolean stopped;
    private ScheduledTask task;

    public ExitCallRule(LogMonitor collector, int count) {
        this.collector = collector;
        this.counter = new Counter(count);
    }

    /** Collects now and then every interval, until the count is reached or it is stopped. */
    public void start(EnvironmentInfo scheduler, long intervalSeconds) {
        LogSizeCheckTask check = new LogSizeCheckTask(this, null);
        task = scheduler.scheduleAtFixedRate(check, 0L, intervalSeconds, AgentTimeUnit.SECONDS);
        check.setListener(task);
    }

    public void stop() {
        stopped = true;
        if (task != null) {
            task.cancel(false);
        }
    }

    static boolean isStopped(ExitCallRule rule) {
        return rule.stopped;
    }

    static Counter getCounter(ExitCallRule rule) {
        return rule.counter;
    }

    static Logger getLogger(ExitCallRule rule) {
        return logger;
    }

    static LogMonitor getCollector(ExitCallRule rule) {
        return rule.collector;
    }
}
