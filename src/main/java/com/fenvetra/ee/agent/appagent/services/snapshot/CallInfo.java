/*
 * Holds a class's call type and identifier, fixed at construction, plus a resolved class name set
 * later. className is volatile, so once one thread resolves it, other threads switch to matching
 * by that name.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * What the exit-call registry (CallTracker) knows of a class: the type of its calls and the name they are shown
 * under, and, once its class was matched, the class it resolved to.
 */
public class CallInfo {

    private final CallType callType;
    private final String identifier;
    private volatile String className;

    public CallInfo(CallType callType, String identifier) {
        this.callType = callType;
        this.identifier = identifier;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The name calls are matched by: the resolved class once known, else the registered identifier. */
    public String getSignature() {
        // Before resolution this returns the identifier, and afterwards the class name.
        return className != null ? className : identifier;
    }

    public boolean isResolved() {
        // Passing null to setClassName makes the entry unresolved again.
        return className != null;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
