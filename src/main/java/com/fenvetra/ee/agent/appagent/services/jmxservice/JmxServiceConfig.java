/*
 * Static volatile settings with defaults, read directly by the service's classes. Volatile makes a
 * value written on one thread visible to others without locking, but several fields are never
 * updated together as one step.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * The JMX service's settings, shared by its collectors: the service sets them from its properties.
 */
public final class JmxServiceConfig {

    /** How many failed reads of one figure are tolerated before it is no longer read. */
    public static final int MAX_ERROR_COUNT = 10;

    public static volatile boolean reportingEnabled = true;
    public static volatile boolean appServerMetricsEnabled = true;
    /**
     * When set, GcTracker appends a line to gc.log on every CPU reading.
     */
    public static volatile boolean verbose;
    public static volatile boolean extendedMode;
    public static volatile boolean skipMBeanQueries;
    /** Whether the slow-transaction checker keeps its debug counters. */
    public static volatile boolean batchingEnabled;
    /** Percent of the PermGen pool past which classes are no longer retransformed. */
    public static volatile int threshold = 80;
    public static volatile int collectionIntervalSeconds = 60;
    public static volatile int refreshInterval = 15;
    public static volatile int retryCount = 5;
    public static volatile int initialDelaySeconds = 120;
    public static volatile int maxRetries = 2;
    /** Seconds between two polls of the app-server MBeans; divides a minute. */
    public static volatile int pollIntervalSeconds = 10;
    public static volatile int maxInvocationCount = 10;
    public static volatile int registrationDelaySeconds = 0;
    public static volatile int startupDelayInSeconds = 0;
    public static volatile String serviceName = JmxService.class.getSimpleName();

    private JmxServiceConfig() {
    }
}
