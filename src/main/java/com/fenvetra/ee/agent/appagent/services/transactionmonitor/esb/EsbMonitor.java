/*
 * Keeps the instrumentation context for the ESB part. When instrument is called it binds nothing
 * and only writes a debug line saying whether the engine is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import org.apache.log4j.Logger;

/**
 * The servlet monitor's ESB part. The Synapse, Oracle OSB and ESB JMS interceptors of this package are bound to
 * host classes that only the first commit's hidden strings name (see the README's web section): there is nothing
 * for it to bind, and it says so.
 */
public class EsbMonitor {

    private static final Logger logger = Logger.getLogger(EsbMonitor.class);

    private final InstrumentationContext context;

    public EsbMonitor(InstrumentationContext context) {
        this.context = context;
    }

    public void instrument() {
        // The guard skips building the string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("no ESB host classes to bind (engine enabled: " + context.isEnabled() + ")");
        }
    }
}
