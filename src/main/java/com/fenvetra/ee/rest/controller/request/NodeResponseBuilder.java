/*
 * Builds the registration request and reads the reply in one class. Setters put each group of
 * values under its own name, and getters read the reply's groups of discovered, excluded and
 * deleted transactions and resolved backend calls. getPayload gives the XML. The first constructor
 * targets a host and port for a machine; the second wraps a controller response and can fail with
 * ControllerException.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.util.Collection;
import java.util.List;

/**
 * The registration of the business transactions a node found and of the backends it calls, and the
 * controller's reply with their ids.
 */
public class NodeResponseBuilder extends BaseRequest {

    public NodeResponseBuilder(AgentLogger log, String host, int port, String machineId) {
        super(host, port, machineId, log);
    }

    public NodeResponseBuilder(ControllerResponse response, AgentLogger log) throws ControllerException {
        super(response, log);
    }

    public void setBusinessTransactions(List<BusinessTransaction> transactions) {
        putObjects("businessTransaction", transactions);
    }

    /** @param timestamps the timestamps of the registrations the node already holds */
    public void setTimestamps(long[] timestamps) {
        // The primitive array is boxed into an Object array, so {5, 7} becomes {5L, 7L}. A null
        // array is passed on as null instead of reaching the stream.
        putObjects("timestamp", timestamps == null ? null : java.util.Arrays.stream(timestamps).boxed().toArray());
    }

    public void setIgnoredBackends(List backends) {
        putObjects("ignoredBackend", backends);
    }

    public void setNodeIds(Collection<Long> nodeIds) {
        putObjects("registeredNodeId", nodeIds);
    }

    /** The business transactions the controller registered (they now carry ids). */
    public List<BusinessTransaction> getDiscovered() {
        // This group name differs from the "businessTransaction" group the setter fills, so
        // transactions set on a request are not read back here.
        return getObjects("discoveredBusinessTransaction", BusinessTransaction.class);
    }

    /** The business transactions the controller excludes from monitoring. */
    public List<BusinessTransaction> getExcluded() {
        return getObjects("excludedBusinessTransaction", BusinessTransaction.class);
    }

    /** The business transactions the controller deleted. */
    public List<BusinessTransaction> getDeleted() {
        return getObjects("deletedBusinessTransaction", BusinessTransaction.class);
    }

    /** The backend calls the controller resolved to components or applications. */
    public List<UnresolvedBackendCallInfo> getNodeResolutions() {
        return getObjects("nodeResolution", UnresolvedBackendCallInfo.class);
    }

    /** @return the request or reply in its XML form */
    public String getPayload() {
        return toXml();
    }
}
