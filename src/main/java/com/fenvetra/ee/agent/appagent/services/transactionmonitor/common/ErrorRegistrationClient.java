/*
 * register splits the data into keys already answered, which are served from the registeredIds
 * cache, and unknown ones, which go to the controller in one patch request. The reply's ids fill
 * both the result and the cache. The cache is a ConcurrentHashMap shared by all callers, and clear
 * empties it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.PatchRequestImpl;
import com.fenvetra.ee.util.collections.MapListPair;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers application diagnostic data (errors, their stack traces, error metrics, tracked objects) with the
 * controller, which answers an id for each key, or suppresses the key. Keys registered before are answered from
 * what the controller gave, until clear().
 */
public class ErrorRegistrationClient {

    private final IConfigurationChannel channel;
    private final Map<String, Long> registeredIds = new ConcurrentHashMap<String, Long>();

    public ErrorRegistrationClient(IConfigurationChannel channel) {
        this.channel = channel;
    }

    /** The ids by key (map) and the suppressed keys (list) of the data. */
    public MapListPair register(ArrayList<ApplicationDiagnosticData> data, Logger logger) {
        Map<String, Long> ids = new HashMap<String, Long>();
        List<ApplicationDiagnosticData> unknown = new ArrayList<ApplicationDiagnosticData>();
        for (ApplicationDiagnosticData item : data) {
            // An uncached key that appears twice in the input is sent twice.
            Long id = registeredIds.get(item.getKey());
            if (id != null) {
                ids.put(item.getKey(), id);
            } else {
                unknown.add(item);
            }
        }
        List<String> suppressed = new ArrayList<String>();
        if (!unknown.isEmpty()) {
            AgentLogger log = new ConfigLogListener(logger);
            try {
                PatchRequestImpl request = (PatchRequestImpl) KernelServices.getInstance().createPatchRequest(
                        channel.getControllerHost(), channel.getControllerPort(), channel.getMachineID(), log);
                request.setNodeId(channel.getNodeIDString());
                request.setDiagnosticData(unknown);
                // The request is sent, and its response is turned into a reply object by the same
                // kernel factory.
                PatchRequestImpl reply = (PatchRequestImpl) KernelServices.getInstance().createPatchRequest(request.send(), log);
                ids.putAll(reply.getRegisteredIds());
                registeredIds.putAll(reply.getRegisteredIds());
                // Suppressed keys are not cached, so they are sent again on every later
                // registration.
                suppressed.addAll(reply.getSuppressedKeys());
            } catch (RestException e) {
                logger.warn("diagnostic data registration failed: " + e.getMessage());
            }
        }
        return new MapListPair(ids, suppressed);
    }

    /** Forgets the ids received: the next registration asks the controller again. */
    public void clear() {
        registeredIds.clear();
    }
}
