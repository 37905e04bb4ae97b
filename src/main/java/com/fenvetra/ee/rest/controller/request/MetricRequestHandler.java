/*
 * A contract only. An implementation is filled with raw metrics and a node id, sent, and then
 * queried for the parts of the reply it holds. Nothing here enforces that order of calls.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A metric registration or upload and the controller's reply: the metrics registered, the named values
 * (names and their ids, or ids and their values), and the names the controller refused.
 */
public interface MetricRequestHandler {

    ControllerResponse send();

    void setNodeId(String nodeId);

    long getTimestamp();

    void storeMetrics(List<RawMetricIdentifier> metrics, AgentType agentType);

    Map<String, String> getAttributes();

    Set<String> getNames();

    boolean isEnabled();

    int getCount();

    String getLabel();
}
