/*
 * Owns one InstrumentationSession, created with retransformation on, and replays the definition's
 * bindings into it on each register call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import org.apache.log4j.Logger;

/**
 * Applies a {@link TransactionDefinition}'s bindings to the engine in one session.
 */
public class TransactionMonitorDelegate {
    private final Logger logger;
    private final InstrumentationSession session;
    private final TransactionDefinition definition;

    public TransactionMonitorDelegate(Logger logger, InstrumentationContext context, TransactionDefinition definition) {
        this.logger = logger;
        this.session = new InstrumentationSession(logger, context);
        this.definition = definition;
    }

    /** Binds the definition's interceptors; bindings already made stay as they are. */
    public void register() {
        try {
            // begin restarts from what this session committed before, so a repeated register finds
            // nothing new and its commit reports no change.
            session.begin();
            for (InterceptorBinding binding : definition.getBindings()) {
                session.addBinding(binding);
            }
            session.commit();
        } catch (InstrumentationException e) {
            // Failures are logged under the definition's name rather than rethrown, so an
            // InstrumentationException from commit never reaches callers of register.
            e.log(logger, definition.getName());
        }
    }
}
