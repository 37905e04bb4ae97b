/*
 * Stores each asynchronous hand-off's ExitCallContext2 in a ContextMap keyed by the object the
 * hand-off travels on. The sending side adds the snippet, and the receiving side looks it up or
 * removes it by that same object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationProvider;
import com.fenvetra.ee.util.collections.ContextMap;

/**
 * The exit calls the demarcator's asynchronous hand-offs make: each is kept on the object it travels on until the
 * receiving side takes it.
 */
public class ExitCallTracker {

    private final ContextMap exitCalls;

    public ExitCallTracker(ContextMap exitCalls, ConfigurationProvider configurationProvider) {
        this.exitCalls = exitCalls;
    }

    /** Keeps the exit call on the event; returns the one it replaces. */
    public ExitCallContext2 addExitCall(Object event, ExitCallContext2 exitCall) {
        return (ExitCallContext2) exitCalls.put(event, exitCall);
    }

    /** Removes the event's exit call if it is the given one (any, when null); returns the one removed. */
    public ExitCallContext2 removeExitCall(Object event, ExitCallContext2 exitCall) {
        ExitCallContext2 current = (ExitCallContext2) exitCalls.get(event);
        // Compares by reference, not by equals, because ExitCallContext2 equality goes by name and
        // a different snippet with the same name would otherwise match; a stale snippet therefore
        // never removes a newer one.
        if (current != null && (exitCall == null || exitCall == current)) {
            exitCalls.remove(event);
            return current;
        }
        return null;
    }

    public boolean isExitCallActive(Object event) {
        // True while any snippet is stored for the event, whichever one it is.
        return exitCalls.get(event) != null;
    }

    public ExitCallContext2 getExitCall(Object event) {
        return (ExitCallContext2) exitCalls.get(event);
    }
}
