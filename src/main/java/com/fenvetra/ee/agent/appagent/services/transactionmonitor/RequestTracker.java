/*
 * Holds a logger and an instrumentation context and only writes debug lines about the engine's
 * state; neither method binds or changes anything. initialize logs through the held logger and
 * reports readiness, while instrument logs through the logger it is passed and reports whether the
 * engine is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import org.apache.log4j.Logger;

/**
 * The servlet monitor's request-tracking part (ServletTransactionMonitor): its host classes are named only by the
 * first commit's hidden strings, and the first commit holds no interceptor of its own for them (see the README's web
 * section), so it binds nothing; initialize and instrument report that, with whether the engine weaves at all.
 */
public class RequestTracker {

    private final Logger logger;
    private final InstrumentationContext context;

    public RequestTracker(Logger logger, InstrumentationContext context) {
        this.logger = logger;
        this.context = context;
    }

    public void initialize() {
        // The guard skips building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("request tracking: no host classes (engine ready: " + context.isReady() + ")");
        }
    }

    public void instrument(Logger log) {
        // Uses the caller's logger, not the held one, so the line goes wherever the caller logs.
        if (log.isDebugEnabled()) {
            log.debug("no request-tracking host classes to bind (engine enabled: " + context.isEnabled() + ")");
        }
    }
}
