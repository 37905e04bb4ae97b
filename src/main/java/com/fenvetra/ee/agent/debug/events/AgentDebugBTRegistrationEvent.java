/*
 * Adds two optional values to the base event, set after construction; toString appends each one
 * only when it is not null.
 */
package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugEvent;

import java.util.List;

/**
 * A debug event of the agent, see {@link AgentDebugEvent}: a business-transaction registration sent to the
 * controller, with the request that preceded it and the diagnostic data of the applications it names.
 */
public class AgentDebugBTRegistrationEvent extends AgentDebugEvent {

    /**
     * Null until its setter is called, and left out of toString while null.
     */
    private String requestPayload;
    private List<?> applicationDiagnosticDatas;

    public AgentDebugBTRegistrationEvent(String name, Object payload) {
        super(name, payload);
    }

    public void setRequestPayload(String requestPayload) {
        this.requestPayload = requestPayload;
    }

    public void setApplicationDiagnosticDatas(List<?> applicationDiagnosticDatas) {
        this.applicationDiagnosticDatas = applicationDiagnosticDatas;
    }

    @Override
    public String toString() {
        // With payload p and only the request "r" set, this prints "AgentDebugBTRegistrationEvent
        // name [p] request r".
        return super.toString() + (requestPayload != null ? " request " + requestPayload : "")
                + (applicationDiagnosticDatas != null ? " diagnostics " + applicationDiagnosticDatas : "");
    }
}
