/*
 * Built by BaseRequest.getPiggyBackObject from the reply's piggyBack entry.
 */
package com.fenvetra.ee.events;

import java.util.List;

/**
 * What the controller adds to any of its replies for the agent: the transient operation sessions it queued.
 */
public class ResponsePiggyBackObject {

    /**
     * Raw list, so each element is decoded from the class name its entry carries.
     */
    private List transientOperationSessions;

    public List getTransientOperationSessions() {
        return transientOperationSessions;
    }

    public void setTransientOperationSessions(List transientOperationSessions) {
        this.transientOperationSessions = transientOperationSessions;
    }
}
