/*
 * Sends diagnostic data under one group and reads two groups back from the reply. Name-value pairs
 * become ids by key, and a list becomes a set of suppressed keys.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The registration of diagnostic data (errors, stack traces) with the controller, and its reply: an id for each
 * key, and the keys the controller suppressed.
 */
public class PatchRequestImpl extends BaseRequest {

    public PatchRequestImpl(String host, int port, String machineId, AgentLogger log) {
        super(host, port, machineId, log);
    }

    public PatchRequestImpl(ControllerResponse response, AgentLogger log) throws ControllerException {
        super(response, log);
    }

    public void setDiagnosticData(List<ApplicationDiagnosticData> data) {
        putObjects("diagnosticData", data);
    }

    /** @return the id the controller gave each key */
    public Map<String, Long> getRegisteredIds() {
        Map<String, Long> ids = new LinkedHashMap<String, Long>();
        // Each pair's value must be decimal text, or Long.valueOf throws NumberFormatException. A
        // key repeated in the reply keeps its last id, and the map keeps the reply's order.
        for (NameValuePair pair : getObjects("registered", NameValuePair.class)) {
            ids.put(pair.getName(), Long.valueOf(pair.getValue()));
        }
        return ids;
    }

    public Set<String> getSuppressedKeys() {
        // The LinkedHashSet drops repeated keys and keeps the order in which each key first
        // appears.
        return new LinkedHashSet<String>(getObjects("suppressed", String.class));
    }
}
