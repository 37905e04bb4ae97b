/*
 * A single entry point for the session list that the controller queued.
 */
package com.fenvetra.ee.agent.commonservices;

import java.util.List;

/**
 * Takes the transient operation sessions the controller queued for this node and hands them to their handlers.
 */
public interface EventSubmitter {

    /**
     * The list is raw, so this signature does not fix its element type.
     */
    void processSessions(List sessions);
}
