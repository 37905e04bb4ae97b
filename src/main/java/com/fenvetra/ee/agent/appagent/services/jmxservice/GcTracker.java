package com.fenvetra.ee.agent.appagent.services.jmxservice;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;

/**
 * Follows the young and old garbage collectors: their collection counts and times together. When the JMX service
 * is verbose, each CPU reading is logged with them to {@code gc.log} in the agent's logs directory.
 */
public class GcTracker {

    private static final Logger logger = Logger.getLogger(GcTracker.class);

    private final File logFile;
    private volatile GarbageCollectorMXBean youngCollector;
    private volatile GarbageCollectorMXBean oldCollector;

    public GcTracker(String logsDir) {
        this.logFile = logsDir == null ? null : new File(logsDir, "gc.log");
    }

    public void setYoungCollector(GarbageCollectorMXBean youngCollector) {
        this.youngCollector = youngCollector;
    }

    public void setOldCollector(GarbageCollectorMXBean oldCollector) {
        this.oldCollector = oldCollector;
    }

    /** @return the collections of both collectors so far, -1 if neither is known. */
    public long getCount() {
        return sum(youngCollector == null ? -1 : youngCollector.getCollectionCount(),
                oldCollector == null ? -1 : oldCollector.getCollectionCount());
    }

    /** @return the milliseconds both collectors have spent so far, -1 if neither is known. */
    public long getTime() {
        return sum(youngCollector == null ? -1 : youngCollector.getCollectionTime(),
                oldCollector == null ? -1 : oldCollector.getCollectionTime());
    }

    private static long sum(long a, long b) {
        if (a < 0) {
            return b;
        }
        return b < 0 ? a : a + b;
    }

    public void onCpuTime(long cpuMillis) {
        if (!JmxServiceConfig.verbose || logFile == null) {
            return;
        }
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            writer.println(System.currentTimeMillis() + " cpu=" + cpuMillis + " gcCount=" + getCount()
                    + " gcTime=" + getTime());
        } catch (IOException e) {
            logger.warn("cannot write " + logFile, e);
        }
    }
}
