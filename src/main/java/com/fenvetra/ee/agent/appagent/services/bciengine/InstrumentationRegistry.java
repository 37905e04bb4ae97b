/*
 * Keeps one static, replaceable reference to a metrics source and answers from it whether
 * retransformation may go ahead now.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;

/**
 * The JVM's memory figures the engine consults before it retransforms classes: the JMX service's memory collector
 * registers itself here. While its class memory has no room, scheduled retransformations wait for the next flush.
 */
public final class InstrumentationRegistry {

    private static volatile MetricsSource memory;

    private InstrumentationRegistry() {
    }

    public static void register(MetricsSource source) {
        memory = source;
    }

    /** Whether classes may be retransformed now: true while no memory collector is registered. */
    public static boolean isRetransformAllowed() {
        // Read once into a local, so the null check and the call use the same source even if
        // register replaces it in between.
        MetricsSource source = memory;
        return source == null || source.isPermGenAvailableForRetransform();
    }
}
