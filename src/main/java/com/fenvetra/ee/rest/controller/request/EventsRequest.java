/*
 * Builds an events upload or reads its reply. The first constructor targets a host and port for a
 * machine, and the second wraps a controller response. Each setter stores its one map as a group
 * of a single object.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.util.Map;

/**
 * The upload of a batch of agent events, with the summaries and counts of the events that were folded into
 * them, and the controller's reply.
 */
public class EventsRequest extends BaseRequest {

    public EventsRequest(String host, int port, String machineId, AgentLogger log) {
        super(host, port, machineId, log);
    }

    public EventsRequest(ControllerResponse response, AgentLogger log) throws ControllerException {
        super(response, log);
    }

    /** @param summaries the summary of each kind of event, by kind */
    public void setSummaries(Map<String, String> summaries) {
        // The map is wrapped in a one-element array, so the group holds one object, the whole map;
        // counts and metadata follow the same pattern.
        putObjects("summary", new Object[]{summaries});
    }

    /** @param counts how many events of each kind were folded into the batch, by kind */
    public void setCounts(Map<String, Long> counts) {
        putObjects("count", new Object[]{counts});
    }

    public void setMetadata(Map<String, String> metadata) {
        putObjects("metadata", new Object[]{metadata});
    }
}
