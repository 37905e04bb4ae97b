/*
 * Extends the exit-point component with the descriptor the call was registered under before it was
 * resolved, and names the record from the resolved component string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentDescriptor;

/**
 * A backend call resolved by the controller: to a component of this application, or (with the id the call was
 * registered under) to another application or another JVM's component.
 */
public class ExitCallRecord extends AbstractExitPointComponent {

    private final ComponentDescriptor source;

    public ExitCallRecord(ComponentDescriptor resolved) {
        // The one-argument form leaves source null, which marks a call resolved in place.
        this(resolved, null);
    }

    public ExitCallRecord(ComponentDescriptor resolved, ComponentDescriptor source) {
        super(resolved);
        this.source = source;
        // a call resolved to it is named by the resolved component's id (the processors and the proxy read the name)
        this.name = componentString;
    }

    /** The id the call was registered under before it was resolved; null for a call resolved in place. */
    public ComponentDescriptor getSource() {
        return source;
    }

    /** A resolution to a real component or application id. */
    @Override
    public boolean isActive() {
        // A missing component, or an id of 0 or less, counts as inactive.
        return component != null && component.getId() > 0;
    }
}
