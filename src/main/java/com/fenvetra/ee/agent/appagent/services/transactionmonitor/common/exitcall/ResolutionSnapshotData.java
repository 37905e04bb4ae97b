/*
 * Mutable collector of one configuration change's backend resolutions, filled and then handed to
 * ExitCallRegistry.restoreState. The getters return the internal maps, lists and set themselves,
 * not copies, so adding to what they return is how data goes in. The complete flag starts false
 * and changes only through setComplete.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.ComponentDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The backend resolutions a configuration change brings, which {@link ExitCallRegistry#restoreState} installs:
 * the resolved calls, the state of each resolved id, the calls whose earlier resolution is dropped and the ids the
 * controller does not want resolved ({@link #isComplete()}: the list of those is the whole list).
 */
public class ResolutionSnapshotData {

    /**
     * Keyed by ExitCallInfo, so lookups depend on that class's equals and hashCode; a second put
     * for the same call replaces the first resolution.
     */
    private final Map<ExitCallInfo, AbstractExitPointComponent> cachedResolutions = new HashMap<ExitCallInfo, AbstractExitPointComponent>();
    /**
     * One state per destination id; a later put for an equal descriptor replaces the earlier
     * state.
     */
    private final Map<ComponentDescriptor, ResolutionState> resolutionStates = new HashMap<ComponentDescriptor, ResolutionState>();
    private final List<ExitCallInfo> exitCallInfos = new ArrayList<ExitCallInfo>();
    private final List<ExitCallInfo> removedCalls = new ArrayList<ExitCallInfo>();
    /**
     * A set, so an id ignored twice is held once.
     */
    private final Set<Long> ignoredIds = new HashSet<Long>();
    private boolean complete;

    public Map<ExitCallInfo, AbstractExitPointComponent> getCachedResolutions() {
        return cachedResolutions;
    }

    public Map<ComponentDescriptor, ResolutionState> getResolutionStates() {
        return resolutionStates;
    }

    /** The calls this change resolves. */
    public List<ExitCallInfo> getExitCallInfos() {
        return exitCallInfos;
    }

    public List<ExitCallInfo> getRemovedCalls() {
        return removedCalls;
    }

    public Set<Long> getIgnoredIds() {
        return ignoredIds;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    @Override
    public String toString() {
        // Only the resolutions, states and ignored ids appear here; the resolved and removed call
        // lists and the complete flag are left out.
        return "resolutions " + cachedResolutions + ", states " + resolutionStates + ", ignored " + ignoredIds;
    }
}
