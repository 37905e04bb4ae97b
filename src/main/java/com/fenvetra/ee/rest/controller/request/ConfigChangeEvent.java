/*
 * Fills in a node's registration and configuration poll for the controller, and reads the replies,
 * all through the attribute and object storage of BaseRequest. Single values go out as string
 * attributes, with numbers and booleans turned to text by String.valueOf, while groups of values
 * go through putObjects. Reply values are read by name with getAttribute, getLongAttribute,
 * getBooleanAttribute, getObject, getArray and getObjects, and name/value entries become maps
 * through getMap. A setter and the getter of the same value use one attribute name, so that name
 * string is the only link between them and must match in both.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The node's registration with the controller and its configuration poll, and the controller's replies to them.
 * A registration carries the node's names and host; a poll carries the node id and the timestamps of the
 * configuration the node holds, and its reply the configuration that changed since.
 */
public class ConfigChangeEvent extends BaseRequest {

    /**
     * Outgoing form; the logger is the first parameter here but the last argument to BaseRequest,
     * so the two orders must not be mixed up.
     */
    public ConfigChangeEvent(AgentLogger log, String host, int port, String machineId) {
        super(host, port, machineId, log);
    }

    /**
     * Reply form, built from a controller response; a ControllerException from BaseRequest passes
     * straight to the caller.
     */
    public ConfigChangeEvent(ControllerResponse response, AgentLogger log) throws ControllerException {
        super(response, log);
    }

    /** Adds the agent-wide values of a poll; nothing for null. */
    public void setRequestContext(Map<String, String> context) {
        // A null map adds nothing; otherwise each entry becomes an attribute under its own key, so
        // a key such as nodeName shares its attribute name with the setter below.
        if (context != null) {
            for (Map.Entry<String, String> e : context.entrySet()) {
                setAttribute(e.getKey(), e.getValue());
            }
        }
    }

    // ---- registration ----

    public void setApplicationName(String name) {
        setAttribute("applicationName", name);
    }

    public void setComponentName(String name) {
        setAttribute("componentName", name);
    }

    public void setNodeName(String name) {
        setAttribute("nodeName", name);
    }

    public void setNodeLabel(String label) {
        setAttribute("nodeLabel", label);
    }

    public void setDefaultNodeName(String name) {
        setAttribute("defaultNodeName", name);
    }

    public void setMachineNodeName(String name) {
        setAttribute("machineNodeName", name);
    }

    public void setHostInformation(String uniqueHostInformation, String nodeUniqueLocalId) {
        setAttribute("uniqueHostInformation", uniqueHostInformation);
        setAttribute("nodeUniqueLocalId", nodeUniqueLocalId);
    }

    /**
     * Sends the constant's name() text; a null type passes null on instead of calling name() on
     * it.
     */
    public void setRegistrationType(AgentType type) {
        setAttribute("registrationType", type == null ? null : type.name());
    }

    /**
     * The flag goes as the text true or false from String.valueOf, the same form used for
     * resetRequested.
     */
    public void setRegistrationFlag(boolean flag) {
        setAttribute("registrationFlag", String.valueOf(flag));
    }

    /**
     * Wraps the one ticket in a one-element array so it takes the same putObjects path as the
     * array setters; a null ticket still gives an array holding null.
     */
    public void setReregisterNodeTicket(ReregisterNodeTicket ticket) {
        putObjects("reregisterNodeTicket", new Object[]{ticket});
    }

    /** Asks for a full registration, which carries the host's properties, system properties and environment. */
    public void enableFullRegistration() {
        // Sets the text true only; this class has no method that sets it back to false.
        setAttribute("fullRegistration", "true");
    }

    /**
     * Each array goes to putObjects under a singular name, here hostProperty, as do the three
     * setters below.
     */
    public void setHostProperties(NameValuePair[] properties) {
        putObjects("hostProperty", properties);
    }

    public void setSystemPropertyArguments(String[] arguments) {
        putObjects("systemPropertyArgument", arguments);
    }

    public void setSystemProperties(NameValuePair[] properties) {
        putObjects("systemProperty", properties);
    }

    public void setEnvironmentVariables(NameValuePair[] variables) {
        putObjects("environmentVariable", variables);
    }

    /**
     * Read as a long, although ControllerRequest.setNodeId takes the node id as a String.
     */
    public long getNodeId() {
        return getLongAttribute("nodeId");
    }

    public String getComponentId() {
        return getAttribute("componentId");
    }

    public String getMachineId() {
        return getAttribute("machineId");
    }

    public String getApplicationId() {
        return getAttribute("applicationId");
    }

    public String getServerId() {
        return getAttribute("serverId");
    }

    public String getVendorId() {
        return getAttribute("vendorId");
    }

    public String getAccountKeyJava() {
        return getAttribute("accountKeyJava");
    }

    public String getAccountGuid() {
        return getAttribute("accountGuid");
    }

    public String getControllerGuid() {
        return getAttribute("controllerGuid");
    }

    public boolean isSupportCrossAppCorrelation() {
        return getBooleanAttribute("supportCrossAppCorrelation");
    }

    public MachinesIPPortConfig getMachinesIPPortConfig() {
        return getObject("machinesIPPortConfig", MachinesIPPortConfig.class);
    }

    // ---- configuration poll ----

    /** @return whether the reply holds the whole configuration, which replaces what the node holds */
    public boolean isResetRequested() {
        return getBooleanAttribute("resetRequested");
    }

    /** Asks for the whole configuration rather than what changed since the timestamps the poll sends. */
    public void setResetRequested(boolean reset) {
        // Sends true or false as text under the same name that isResetRequested reads from a
        // reply.
        setAttribute("resetRequested", String.valueOf(reset));
    }

    /** @return the controller's request that the node register again under other names; null when none */
    public ReregisterNodeTicket getReregisterNodeTicket() {
        // Same name as setReregisterNodeTicket, which stores the ticket as a one-element group;
        // here it is read back as one object.
        return getObject("reregisterNodeTicket", ReregisterNodeTicket.class);
    }

    /** @return whether the controller asks the agent to stop reporting data */
    public boolean isStopReportingData() {
        return getBooleanAttribute("stopReportingData");
    }

    public String getServerVersion() {
        return getAttribute("serverVersion");
    }

    public AccountProfile getAccountProfile() {
        return getObject("accountProfile", AccountProfile.class);
    }

    /**
     * The long goes as decimal text from String.valueOf, as with every numeric setter here.
     */
    public void setVersion(long version) {
        setAttribute("version", String.valueOf(version));
    }

    public NodeProperties getNodeProperties() {
        return getObject("nodeProperties", NodeProperties.class);
    }

    /**
     * Stored as a one-element group, as with the ticket, and read back by getNodeProperties under
     * the same name.
     */
    public void setNodeProperties(NodeProperties properties) {
        putObjects("nodeProperties", new Object[]{properties});
    }

    public long getJmxConfigTimestamp() {
        return getLongAttribute("jmxConfigTimestamp");
    }

    /**
     * Sent as text; getJmxConfigTimestamp reads the same attribute name back as a long.
     */
    public void setJmxConfigTimestamp(long timestamp) {
        setAttribute("jmxConfigTimestamp", String.valueOf(timestamp));
    }

    public void setJmxServerNames(String[] names) {
        putObjects("jmxServerName", names);
    }

    public JMXMetricRule[] getJmxMetricRules() {
        return getArray("jmxMetricRule", JMXMetricRule.class);
    }

    /**
     * A separate list from getJmxMetricRules, read under updatedJmxMetricRule rather than
     * jmxMetricRule.
     */
    public JMXMetricRule[] getUpdatedJmxMetricRules() {
        return getArray("updatedJmxMetricRule", JMXMetricRule.class);
    }

    /** @return the ids of changed entities by entity type */
    public Map getEntityChanges() {
        // Null rather than an empty map when the reply has no entityChanges entries, as for every
        // getMap caller.
        return getMap("entityChanges");
    }

    public Map<String, Set<String>> getAppRefByEntityType() {
        // Stays null until the first pair arrives, so a reply with no appRefByEntityType entries
        // gives null, not an empty map.
        Map<String, Set<String>> map = null;
        for (Object o : getObjects("appRefByEntityType", NameValuePair.class)) {
            // getObjects is asked for NameValuePair, so each element is cast back to that type.
            NameValuePair pair = (NameValuePair) o;
            if (map == null) {
                // A LinkedHashMap keeps entity types in the order in which their first pair came
                // in.
                map = new LinkedHashMap<String, Set<String>>();
            }
            // Pairs sharing a name are grouped: (bt, a1), (bt, a2), (tier, a1) give {bt=[a1, a2],
            // tier=[a1]}.
            Set<String> refs = map.get(pair.getName());
            if (refs == null) {
                // A HashSet drops a value repeated for one name and keeps the values of a name in
                // no set order.
                refs = new HashSet<String>();
                map.put(pair.getName(), refs);
            }
            refs.add(pair.getValue());
        }
        return map;
    }

    public AppAgentExitCallInfo getAppAgentExitCallInfo() {
        return getObject("appAgentExitCallInfo", AppAgentExitCallInfo.class);
    }

    public void setLastModificationTimestamp(long timestamp) {
        setAttribute("lastModificationTimestamp", String.valueOf(timestamp));
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return getObject("applicationConfiguration", ApplicationConfiguration.class);
    }

    public ErrorConfiguration getErrorConfiguration() {
        return getObject("errorConfiguration", ErrorConfiguration.class);
    }

    public AnalyticsConfig getAnalyticsConfig() {
        return getObject("analyticsConfig", AnalyticsConfig.class);
    }

    public BTConfigurations getBtConfigurations() {
        return getObject("btConfigurations", BTConfigurations.class);
    }

    /**
     * Read under its own name, secondaryBtConfigurations, and sent with its own timestamp by
     * setSecondaryBtConfigTimestamp.
     */
    public BTConfigurations getSecondaryBtConfigurations() {
        return getObject("secondaryBtConfigurations", BTConfigurations.class);
    }

    public BTRequestThresholds getThresholdConfig() {
        return getObject("thresholdConfig", BTRequestThresholds.class);
    }

    /** @return the snapshot thresholds of business transactions, by id */
    public Map getThresholds() {
        return getMap("thresholds");
    }

    /** @return why the previous snapshots were refused, by snapshot */
    public Map getFailures() {
        return getMap("failures");
    }

    public CustomExitPointDefinitons getCustomExitPointDefinitions() {
        return getObject("customExitPointDefinitions", CustomExitPointDefinitons.class);
    }

    public DataGathererConfigs getDataGathererConfigs() {
        return getObject("dataGathererConfigs", DataGathererConfigs.class);
    }

    public InfoPointGathererConfigs getInfoPointGathererConfigs() {
        return getObject("infoPointGathererConfigs", InfoPointGathererConfigs.class);
    }

    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return getObject("asyncTransactionConfigs", AsyncTransactionConfigs.class);
    }

    /**
     * The three change-info getters read one type under three names: configChangeInfo,
     * bizConfigChangeInfo and eumConfigChangeInfo.
     */
    public LatestConfigChangeInfo getConfigChangeInfo() {
        return getObject("configChangeInfo", LatestConfigChangeInfo.class);
    }

    public LatestConfigChangeInfo getBizConfigChangeInfo() {
        return getObject("bizConfigChangeInfo", LatestConfigChangeInfo.class);
    }

    public LatestConfigChangeInfo getEumConfigChangeInfo() {
        return getObject("eumConfigChangeInfo", LatestConfigChangeInfo.class);
    }

    public ServiceEndpointDefinition[] getServiceEndpointDefinitions() {
        return getArray("serviceEndpointDefinition", ServiceEndpointDefinition.class);
    }

    public ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs() {
        return getArray("serviceEndpointMatchConfig", ServiceEndpointMatchConfig.class);
    }

    /** @return the agent-level settings the controller sets for this node */
    public NameValuePair[] getAgentConfiguration() {
        return getArray("agentConfiguration", NameValuePair.class);
    }

    /**
     * nodeConfig and extendedConfig are two more name/value lists, each under its own name,
     * returned as arrays rather than maps.
     */
    public NameValuePair[] getNodeConfig() {
        return getArray("nodeConfig", NameValuePair.class);
    }

    public NameValuePair[] getExtendedConfig() {
        return getArray("extendedConfig", NameValuePair.class);
    }

    /**
     * Returned as getObjects gives them; asking for Object.class means no element type is checked
     * here.
     */
    public Collection getRegisteredNodes() {
        return getObjects("registeredNode", Object.class);
    }

    /**
     * Copied into a new HashSet, so repeated ids collapse to one and changing the set leaves the
     * reply untouched.
     */
    public Set getUpdatedApplicationIds() {
        return new HashSet(getObjects("updatedApplicationId", Object.class));
    }

    public Map getUpdatedConfigObjects() {
        return getMap("updatedConfigObjects");
    }

    /**
     * Narrowed from long to int by a cast, which keeps only the low 32 bits; a stored 3 stays 3.
     */
    public int getDiagnosticLevel() {
        return (int) getLongAttribute("diagnosticLevel");
    }

    /**
     * xmlConfig and eumUpdateXml are returned as raw text; nothing here parses them.
     */
    public String getXmlConfig() {
        return getAttribute("xmlConfig");
    }

    public String getEumUpdateXml() {
        return getAttribute("eumUpdateXml");
    }

    public long getConfigObjectsTimestamp() {
        return getLongAttribute("configObjectsTimestamp");
    }

    /**
     * Same attribute name as getConfigObjectsTimestamp; the biz, eum, log analytics, registered
     * nodes, service endpoint and service endpoint XML version pairs below follow the same
     * pattern.
     */
    public void setConfigObjectsTimestamp(long timestamp) {
        setAttribute("configObjectsTimestamp", String.valueOf(timestamp));
    }

    public long getBizConfigObjectsTimestamp() {
        return getLongAttribute("bizConfigObjectsTimestamp");
    }

    public void setBizConfigObjectsTimestamp(long timestamp) {
        setAttribute("bizConfigObjectsTimestamp", String.valueOf(timestamp));
    }

    public long getEumConfigObjectsTimestamp() {
        return getLongAttribute("eumConfigObjectsTimestamp");
    }

    public void setEumConfigObjectsTimestamp(long timestamp) {
        setAttribute("eumConfigObjectsTimestamp", String.valueOf(timestamp));
    }

    public long getLogAnalyticsTimestamp() {
        return getLongAttribute("logAnalyticsTimestamp");
    }

    public void setLogAnalyticsTimestamp(long timestamp) {
        setAttribute("logAnalyticsTimestamp", String.valueOf(timestamp));
    }

    public long getRegisteredNodesTimestamp() {
        return getLongAttribute("registeredNodesTimestamp");
    }

    public void setRegisteredNodesTimestamp(long timestamp) {
        setAttribute("registeredNodesTimestamp", String.valueOf(timestamp));
    }

    public long getServiceEndpointTimestamp() {
        return getLongAttribute("serviceEndpointTimestamp");
    }

    public void setServiceEndpointTimestamp(long timestamp) {
        setAttribute("serviceEndpointTimestamp", String.valueOf(timestamp));
    }

    public long getServiceEndpointXmlVersion() {
        return getLongAttribute("serviceEndpointXmlVersion");
    }

    public void setServiceEndpointXmlVersion(long version) {
        setAttribute("serviceEndpointXmlVersion", String.valueOf(version));
    }

    /**
     * Send-only: no getter here reads btConfigTimestamp, nor the secondary BT, custom exit point,
     * data gatherer, info point or XML timestamps set below.
     */
    public void setBtConfigTimestamp(long timestamp) {
        setAttribute("btConfigTimestamp", String.valueOf(timestamp));
    }

    public void setSecondaryBtConfigTimestamp(long timestamp) {
        setAttribute("secondaryBtConfigTimestamp", String.valueOf(timestamp));
    }

    public void setCustomExitPointTimestamp(long timestamp) {
        setAttribute("customExitPointTimestamp", String.valueOf(timestamp));
    }

    public void setDataGathererTimestamp(long timestamp) {
        setAttribute("dataGathererTimestamp", String.valueOf(timestamp));
    }

    public void setInfoPointTimestamp(long timestamp) {
        setAttribute("infoPointTimestamp", String.valueOf(timestamp));
    }

    public void setXmlTimestamp(long timestamp) {
        setAttribute("xmlTimestamp", String.valueOf(timestamp));
    }

    /** @return the name/value entries of that name as a map */
    private Map getMap(String name) {
        // Collects every entry stored under that name, asked for as NameValuePair.
        List pairs = getObjects(name, NameValuePair.class);
        // No entries gives null, which each map getter above passes on; otherwise the list is
        // copied into a NameValuePair array of the list's size (two pairs give a length-2 array)
        // for convertNameValuePairsToMap.
        return pairs.isEmpty() ? null : NameValuePair.convertNameValuePairsToMap(
                (NameValuePair[]) pairs.toArray(new NameValuePair[pairs.size()]));
    }
}
