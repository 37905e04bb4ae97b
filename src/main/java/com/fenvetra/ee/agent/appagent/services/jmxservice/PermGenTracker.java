/*
 * A singleton holding a copy-on-write list of memory pools that can be read while other threads
 * register pools. isAvailableForRetransform walks the list and returns false as soon as one pool
 * is at or above the percent in JmxServiceConfig.threshold.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the pools that hold class metadata: classes are retransformed only while each of them is below the JMX
 * service's threshold (percent of its maximum).
 */
public final class PermGenTracker {

    private static final PermGenTracker INSTANCE = new PermGenTracker();

    private final List<MemoryPoolMXBean> pools = new CopyOnWriteArrayList<MemoryPoolMXBean>();

    private PermGenTracker() {
    }

    public static PermGenTracker getInstance() {
        return INSTANCE;
    }

    public void register(MemoryPoolMXBean pool, ServiceContext services) {
        // A pool already in the list, by equals, is not added again.
        if (!pools.contains(pool)) {
            pools.add(pool);
        }
    }

    public boolean isAvailableForRetransform() {
        for (MemoryPoolMXBean pool : pools) {
            MemoryUsage usage = pool.getUsage();
            // Compares in integers as used*100 >= max*threshold. Example: max 200 MB, threshold 80
            // and used 160 MB give 16000 >= 16000, so retransforming stops. A pool with no usage
            // or no defined maximum is ignored.
            if (usage != null && usage.getMax() > 0
                    && usage.getUsed() * 100 >= usage.getMax() * (long) JmxServiceConfig.threshold) {
                return false;
            }
        }
        return true;
    }
}
