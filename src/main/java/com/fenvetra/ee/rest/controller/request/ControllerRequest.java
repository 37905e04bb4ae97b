/*
 * Declares what a controller request offers: setters for the node id, the timestamp and the data
 * to upload, and send to deliver it. Getters then read a reply's status, error text, events and
 * piggy-backed data.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.util.Collection;
import java.util.List;

/**
 * A request to the controller, or the controller's reply read back into the same form.
 */
public interface ControllerRequest {

    void setNodeId(String nodeId);

    /**
     * The timestamp is set as a String, but getTimestamp returns a long.
     */
    void setTimestamp(String timestamp);

    long getTimestamp();

    void setRequestSegments(Collection<RequestSegmentData> segments);

    void setProcessSnapshots(Collection<ProcessSnapshotData> processSnapshots);

    /**
     * Raw List parameters, here and in setEvents, leave element types unchecked at compile time.
     */
    void setTopSummaryStats(List stats);

    void setEvents(List events);

    /** @return the events of a reply, such as the transient operation sessions queued for this node */
    List getEvents();

    /** Sends the request to the controller. */
    ControllerResponse send();

    /** @return whether the controller accepted the request this is the reply to */
    boolean isSuccess();

    /** @return the controller's message, when it did not accept the request */
    String getErrorMessage();

    /** @return whether the controller asks the agent to log this request and its reply */
    boolean isConfigDumpRequested();

    /** @return the data the controller sent along with this reply, such as transient operation sessions */
    ResponsePiggyBackObject getPiggyBackObject();
}
