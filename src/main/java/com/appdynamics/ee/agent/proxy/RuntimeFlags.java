/*
 * All fields are final and set once in the constructor, and the static getters below expose them
 * to code building the next snapshot. Parts that code leaves unchanged carry their old version on.
 * toResponse compares each part's version with the agent's and includes only newer parts. The
 * snapshot version, agent state and interval are sent every time. A null part, or a part whose
 * value is null, is never sent.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointDefinition;
import com.fenvetra.ee.agent.util.BoundedCacheMap;

/**
 * The language agents' configuration as one immutable, versioned snapshot: each part carries the version in which it
 * last changed, so that a ConfigResponse holds only what changed since the version an agent has. New snapshots are
 * made with {@link ConfigBuilder}.
 */
public final class RuntimeFlags {
    /**
     * Sent as currentVersion. The agent returns it as lastVersion in its next ConfigRequest.
     */
    private final long version;
    private final VersionedValue<PHPAgentProtobufs.TransactionConfig> transactionConfig;
    private final VersionedValue<PHPAgentProtobufs.TransactionInfo> transactionInfo;
    private final VersionedValue<PHPAgentProtobufs.AgentIdentity> agentIdentity;
    private final VersionedValue<BackendCfg.BackendConfig> backendConfig;
    private final VersionedValue<PHPAgentProtobufs.BackendInfo> backendInfo;
    private final VersionedValue<PHPAgentProtobufs.ErrorConfig> errorConfig;
    private final VersionedValue<PHPAgentProtobufs.CallgraphConfig> callgraphConfig;
    private final VersionedValue<PHPAgentProtobufs.EUMConfig> eumConfig;
    /**
     * One version covers the whole list, so any change resends every data gatherer.
     */
    private final VersionedList<PHPAgentProtobufs.DataGatherer> dataGatherers;
    private final VersionedValue<PHPAgentProtobufs.DataGathererBTConfig> dataGathererBtConfig;
    private final VersionedValue<PHPAgentProtobufs.InstanceTrackingConfig> instanceTrackingConfig;
    private final VersionedValue<PHPAgentProtobufs.InformationPointConfig> infoPointConfig;
    private final VersionedValue<PHPAgentProtobufs.AnalyticsConfig> analyticsConfig;
    /**
     * Never put into a response, and reached only through getInfoPointCache.
     */
    private final BoundedCacheMap<Long, InfoPointDefinition> infoPointCache;
    /**
     * Not versioned, so the agent state is sent in every response.
     */
    private final PHPAgentProtobufs.ConfigResponse.AgentState agentState;
    private final MemorySampler interval;
    /**
     * Versioned like the config parts, so a command goes only to agents whose known version
     * predates it, not again on every request.
     */
    private final VersionedValue<PHPAgentProtobufs.ConfigResponse.Command> command;

    /**
     * Any versioned part, the cache and the command may be null, which means never set.
     */
    RuntimeFlags(long version,
                 VersionedValue<PHPAgentProtobufs.TransactionConfig> transactionConfig,
                 VersionedValue<PHPAgentProtobufs.TransactionInfo> transactionInfo,
                 VersionedValue<PHPAgentProtobufs.AgentIdentity> agentIdentity,
                 VersionedValue<BackendCfg.BackendConfig> backendConfig,
                 VersionedValue<PHPAgentProtobufs.BackendInfo> backendInfo,
                 VersionedValue<PHPAgentProtobufs.ErrorConfig> errorConfig,
                 VersionedValue<PHPAgentProtobufs.CallgraphConfig> callgraphConfig,
                 VersionedValue<PHPAgentProtobufs.EUMConfig> eumConfig,
                 VersionedList<PHPAgentProtobufs.DataGatherer> dataGatherers,
                 VersionedValue<PHPAgentProtobufs.DataGathererBTConfig> dataGathererBtConfig,
                 VersionedValue<PHPAgentProtobufs.InstanceTrackingConfig> instanceTrackingConfig,
                 VersionedValue<PHPAgentProtobufs.InformationPointConfig> infoPointConfig,
                 VersionedValue<PHPAgentProtobufs.AnalyticsConfig> analyticsConfig,
                 BoundedCacheMap<Long, InfoPointDefinition> infoPointCache,
                 PHPAgentProtobufs.ConfigResponse.AgentState agentState,
                 MemorySampler interval,
                 VersionedValue<PHPAgentProtobufs.ConfigResponse.Command> command) {
        this.version = version;
        this.transactionConfig = transactionConfig;
        this.transactionInfo = transactionInfo;
        this.agentIdentity = agentIdentity;
        this.backendConfig = backendConfig;
        this.backendInfo = backendInfo;
        this.errorConfig = errorConfig;
        this.callgraphConfig = callgraphConfig;
        this.eumConfig = eumConfig;
        this.dataGatherers = dataGatherers;
        this.dataGathererBtConfig = dataGathererBtConfig;
        this.instanceTrackingConfig = instanceTrackingConfig;
        this.infoPointConfig = infoPointConfig;
        this.analyticsConfig = analyticsConfig;
        this.infoPointCache = infoPointCache;
        this.agentState = agentState;
        this.interval = interval;
        this.command = command;
    }

    /** The snapshot before any configuration arrived: version 0, agents enabled, nothing else set. */
    static RuntimeFlags initial(long interval) {
        // Every versioned part, the cache and the command are null, so the first response carries
        // only version 0, ENABLED and the interval.
        return new RuntimeFlags(0L, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                PHPAgentProtobufs.ConfigResponse.AgentState.ENABLED, new MemorySampler(interval), null);
    }

    public BoundedCacheMap<Long, InfoPointDefinition> getInfoPointCache() {
        return infoPointCache;
    }

    /**
     * The response to an agent that holds config version {@code knownVersion} (-1: none): the current version,
     * state, interval and command, and each part that changed after {@code knownVersion}.
     */
    PHPAgentProtobufs.ConfigResponse toResponse(long knownVersion) {
        // These three are set unconditionally, whatever version the agent holds.
        PHPAgentProtobufs.ConfigResponse.Builder b = PHPAgentProtobufs.ConfigResponse.newBuilder()
                .setCurrentVersion(version)
                .setAgentState(agentState)
                .setConfigFetchInterval(interval.getInterval());
        // For example, with a command stored at version 5 and an error config at 2, an agent
        // holding 3 gets only the command, and an agent holding -1 gets both.
        if (isNewer(command, knownVersion)) b.setCommand(command.getValue());
        if (isNewer(transactionConfig, knownVersion)) b.setTransactionConfig(transactionConfig.getValue());
        if (isNewer(transactionInfo, knownVersion)) b.setTransactionInfo(transactionInfo.getValue());
        if (isNewer(agentIdentity, knownVersion)) b.setAgentIdentity(agentIdentity.getValue());
        if (isNewer(backendConfig, knownVersion)) b.setBackendConfig(backendConfig.getValue());
        if (isNewer(backendInfo, knownVersion)) b.setBackendInfo(backendInfo.getValue());
        if (isNewer(errorConfig, knownVersion)) b.setErrorConfig(errorConfig.getValue());
        if (isNewer(callgraphConfig, knownVersion)) b.setCallgraphConfig(callgraphConfig.getValue());
        if (isNewer(eumConfig, knownVersion)) b.setEumConfig(eumConfig.getValue());
        // The list is checked inline because isNewer takes only VersionedValue. Gatherers are
        // appended, not set.
        if (dataGatherers != null && dataGatherers.getVersion() > knownVersion) b.addAllDataGatherers(dataGatherers.getValues());
        if (isNewer(dataGathererBtConfig, knownVersion)) b.setDataGathererBTConfig(dataGathererBtConfig.getValue());
        if (isNewer(instanceTrackingConfig, knownVersion)) b.setInstanceTrackingConfig(instanceTrackingConfig.getValue());
        if (isNewer(infoPointConfig, knownVersion)) b.setInformationPointConfig(infoPointConfig.getValue());
        if (isNewer(analyticsConfig, knownVersion)) b.setAnalyticsConfig(analyticsConfig.getValue());
        return b.build();
    }

    /**
     * The comparison is strict, so an agent already holding version v is not sent the parts of
     * version v again.
     */
    private static boolean isNewer(VersionedValue<?> part, long knownVersion) {
        return part != null && part.getValue() != null && part.getVersion() > knownVersion;
    }

    /**
     * Package-private static reads of each field, for building the next snapshot from this one.
     */
    static long getVersion(RuntimeFlags f) { return f.version; }
    static VersionedValue<PHPAgentProtobufs.TransactionConfig> getTransactionConfig(RuntimeFlags f) { return f.transactionConfig; }
    static VersionedValue<PHPAgentProtobufs.TransactionInfo> getTransactionInfo(RuntimeFlags f) { return f.transactionInfo; }
    static VersionedValue<PHPAgentProtobufs.AgentIdentity> getAgentIdentity(RuntimeFlags f) { return f.agentIdentity; }
    static VersionedValue<BackendCfg.BackendConfig> getBackendConfig(RuntimeFlags f) { return f.backendConfig; }
    static VersionedValue<PHPAgentProtobufs.BackendInfo> getBackendInfo(RuntimeFlags f) { return f.backendInfo; }
    static VersionedValue<PHPAgentProtobufs.ErrorConfig> getErrorConfig(RuntimeFlags f) { return f.errorConfig; }
    static VersionedValue<PHPAgentProtobufs.CallgraphConfig> getCallgraphConfig(RuntimeFlags f) { return f.callgraphConfig; }
    static VersionedValue<PHPAgentProtobufs.EUMConfig> getEumConfig(RuntimeFlags f) { return f.eumConfig; }
    static VersionedList<PHPAgentProtobufs.DataGatherer> getDataGatherers(RuntimeFlags f) { return f.dataGatherers; }
    static VersionedValue<PHPAgentProtobufs.DataGathererBTConfig> getDataGathererBtConfig(RuntimeFlags f) { return f.dataGathererBtConfig; }
    static VersionedValue<PHPAgentProtobufs.InstanceTrackingConfig> getInstanceTrackingConfig(RuntimeFlags f) { return f.instanceTrackingConfig; }
    static VersionedValue<PHPAgentProtobufs.InformationPointConfig> getInfoPointConfig(RuntimeFlags f) { return f.infoPointConfig; }
    static VersionedValue<PHPAgentProtobufs.AnalyticsConfig> getAnalyticsConfig(RuntimeFlags f) { return f.analyticsConfig; }
    static PHPAgentProtobufs.ConfigResponse.AgentState getAgentState(RuntimeFlags f) { return f.agentState; }
    static MemorySampler getInterval(RuntimeFlags f) { return f.interval; }
    static VersionedValue<PHPAgentProtobufs.ConfigResponse.Command> getCommand(RuntimeFlags f) { return f.command; }
}
