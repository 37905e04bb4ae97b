/*
 * Binds nothing: instrument only writes a debug line that shows the engine's enabled state, and
 * only when debug logging is on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import org.apache.log4j.Logger;

/**
 * The servlet monitor's Jolt part. The Jolt client interceptors it would bind are not in the first commit (see the
 * README's web section): it only reports that there is nothing to bind.
 */
public class JoltMonitor {

    private final Logger logger;
    private final InstrumentationContext context;

    public JoltMonitor(Logger logger, InstrumentationContext context) {
        this.logger = logger;
        this.context = context;
    }

    public void instrument() {
        // The guard keeps the string building and the isEnabled call from running while debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("no Jolt interceptors to bind (engine enabled: " + context.isEnabled() + ")");
        }
    }
}
