/*
 * Holds a logger and an instrumentation context. initialize logs at info whether the settings
 * listener reports monitoring enabled. instrument only writes a debug line with the context's
 * enabled state and binds nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import org.apache.log4j.Logger;

/**
 * The servlet monitor's webMethods Broker part. The broker entry and exit interceptors of this package are bound
 * to host classes that only the first commit's hidden strings name (see the README's web section): there is
 * nothing for it to bind, and it says so; initialize reports whether broker monitoring is on.
 */
public class WebMethodsMonitor {

    private final Logger logger;
    private final InstrumentationContext context;

    public WebMethodsMonitor(Logger logger, InstrumentationContext context) {
        this.logger = logger;
        this.context = context;
    }

    public void initialize() {
        // The enabled state is read once, when initialize runs.
        logger.info("webMethods broker monitoring " + (WebMethodsSettingsListener.getInstance().isEnabled() ? "on" : "off"));
    }

    public void instrument() {
        if (logger.isDebugEnabled()) {
            // Guarded so the context is queried only when debug logging is on.
            logger.debug("no webMethods broker host classes to bind (engine enabled: " + context.isEnabled() + ")");
        }
    }
}
