/*
 * An immutable id and identifier pair that instrumentation hands to a custom exit interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;

/**
 * The handle a custom exit point's binding carries to its interceptor: the exit point's id (its definition is looked
 * up by it in {@link ExitPointManager}) and its type, the identifier its calls are reported under.
 */
public class TrackedObjectHandler implements InterceptorHandle {

    private final long id;
    private final String identifier;

    public TrackedObjectHandler(long id, String identifier) {
        this.id = id;
        this.identifier = identifier;
    }

    public long getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        // Joins the id and the identifier with a colon; e.g. id 7 and identifier HTTP give 7:HTTP.
        return id + ":" + identifier;
    }
}
