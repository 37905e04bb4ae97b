/*
 * Holder of the host's gathered values and the configured data gatherers. Null arguments become
 * empty collections, so the sizes in toString never fail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The host's part of a request's snapshot context: the values gathered on this host and all the data gatherers the
 * controller configured (not only those of the request's business transaction).
 */
public class HostContext implements ContextProvider {

    private final Map<String, String> values;
    private final List<ADataGathererConfig> dataGatherers;

    public HostContext(Map<String, String> values, List<ADataGathererConfig> dataGatherers) {
        // The given map and list are kept by reference, not copied, so later changes the caller
        // makes show through.
        this.values = values != null ? values : Collections.<String, String>emptyMap();
        this.dataGatherers = dataGatherers != null ? dataGatherers : Collections.<ADataGathererConfig>emptyList();
    }

    @Override
    public String toString() {
        // Example: 3 values and 2 gatherers print "HostContext[3 values, 2 data gatherers]".
        return "HostContext[" + values.size() + " values, " + dataGatherers.size() + " data gatherers]";
    }
}
