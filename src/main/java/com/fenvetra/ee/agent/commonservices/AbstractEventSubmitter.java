/*
 * When given a scheduler, it runs poll every ten seconds; poll fetches the queued sessions through
 * the subclass, routes them, then drains the waiting results of every active handler.
 * processSessions groups sessions by type in arrival order and hands each group to its handler,
 * with this submitter as the uplink channel, so the handlers' results return through sendResults.
 * sendResults publishes through the subclass and feeds any sessions the controller sends back into
 * processSessions, so a reply can start further work. Fetch and publish failures are logged and
 * swallowed so the schedule keeps running.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives the transient operation sessions of a node: every poll interval it asks the controller for the sessions
 * queued for the node and sends up the results the handlers gathered; sessions (polled, or handed on with a
 * reply) go to the handler of their session type, which runs their operations in the background and sends the
 * results up through this submitter.
 */
public abstract class AbstractEventSubmitter implements EventSubmitter, ServiceUplinkChannel {

    /**
     * Both the first delay and the period: the first poll comes one interval (10,000 ms) after
     * construction.
     */
    static final long POLL_INTERVAL_MS = 10000L;

    protected final AgentLogger agentLogger;
    protected final SkewHandler skewHandler;
    /**
     * Keyed by session type; each handler serves exactly one type here.
     */
    protected final Map<TransientOperationConstants.SESSION_TYPE, ? extends TransientOperationHandler> sessionHandlers;

    protected AbstractEventSubmitter(AgentLogger agentLogger, SkewHandler skewHandler,
                                     Map<TransientOperationConstants.SESSION_TYPE, ? extends TransientOperationHandler> sessionHandlers,
                                     EnvironmentInfo scheduler) {
        this.agentLogger = agentLogger;
        this.skewHandler = skewHandler;
        this.sessionHandlers = sessionHandlers;
        // Without a scheduler nothing polls, and callers must drive processSessions or sendResults
        // themselves.
        if (scheduler != null) {
            scheduler.schedule(new Task() {
                public void run() {
                    poll();
                }
            }, POLL_INTERVAL_MS, POLL_INTERVAL_MS, AgentTimeUnit.MILLISECONDS);
        }
    }

    /** @return the sessions the controller queued for this node */
    protected abstract List<TransientEvent> fetchEvents(AgentLogger logger) throws Exception;

    /** Sends the results of operations to the controller. */
    protected abstract List<TransientEvent> publishEvents(List<TransientEventData> results, AgentLogger logger)
            throws Exception;

    /**
     * Raw list: every element must be a TransientEvent, or the cast below throws
     * ClassCastException.
     */
    public void processSessions(List sessions) {
        Map<TransientOperationConstants.SESSION_TYPE, Set<TransientEvent>> byType =
                new LinkedHashMap<TransientOperationConstants.SESSION_TYPE, Set<TransientEvent>>();
        for (Object o : sessions) {
            TransientEvent session = (TransientEvent) o;
            // The LinkedHashMap keeps types in first-seen order; the LinkedHashSet keeps order
            // within a type and collapses sessions that are equal.
            Set<TransientEvent> set = byType.get(session.getSessionType());
            if (set == null) {
                set = new LinkedHashSet<TransientEvent>();
                byType.put(session.getSessionType(), set);
            }
            set.add(session);
        }
        for (Map.Entry<TransientOperationConstants.SESSION_TYPE, Set<TransientEvent>> e : byType.entrySet()) {
            TransientOperationHandler handler = sessionHandlers.get(e.getKey());
            // A type without a handler loses its whole group, with only a warning.
            if (handler == null) {
                agentLogger.warn("no handler of " + e.getKey() + " sessions, " + e.getValue().size() + " dropped");
                continue;
            }
            // Only the group's first session id is checked. Example: handler on "s1", group [s2,
            // s2]: onSessionChanged("s2") runs before scheduling. A null id leaves the handler's
            // session as it is.
            String sessionId = e.getValue().iterator().next().getSessionId();
            if (sessionId != null && !sessionId.equals(handler.getSessionId())) {
                handler.onSessionChanged(sessionId);
            }
            // Passing this makes the handler send its results back through sendResults.
            handler.scheduleOperations(e.getValue(), this);
        }
    }

    public void sendResults(Collection<TransientEventData> results) {
        // Null or empty results never reach the controller.
        if (results == null || results.isEmpty()) {
            return;
        }
        try {
            // A copy is published, so the caller's collection is not handed to the subclass.
            List<TransientEvent> handedOn = publishEvents(new ArrayList<TransientEventData>(results), agentLogger);
            if (handedOn != null && !handedOn.isEmpty()) {
                // The returned sessions are routed like polled ones, which can lead back into
                // sendResults through their handlers.
                processSessions(handedOn);
            }
        } catch (Exception e) {
            agentLogger.warn("transient operation results not sent", e);
        }
    }

    /** Takes the queued sessions and sends up what the active handlers gathered. */
    void poll() {
        try {
            // A fetch failure is caught here, so the results loop below still runs.
            List<TransientEvent> queued = fetchEvents(agentLogger);
            if (queued != null && !queued.isEmpty()) {
                processSessions(queued);
            }
        } catch (Exception e) {
            agentLogger.warn("transient sessions not fetched", e);
        }
        // Inactive handlers are skipped; an active one with nothing waiting returns null, which
        // sendResults ignores.
        for (TransientOperationHandler handler : sessionHandlers.values()) {
            if (handler.isActive()) {
                sendResults(handler.collectResults());
            }
        }
    }
}
