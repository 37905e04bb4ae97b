/*
 * Holds the display names and call type of one call-graph frame. set is package-private and
 * returns this, so the tracker can refill pooled instances and clear them with set(null, null).
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * How a frame of a call graph is shown: the names it is shown under and the kind of call it is.
 */
public class ResolvedCall {

    private String[] names;
    private CallType callType;

    ResolvedCall set(String[] names, CallType callType) {
        this.names = names;
        this.callType = callType;
        return this;
    }

    public String[] getNames() {
        return names;
    }

    public CallType getCallType() {
        return callType;
    }
}
