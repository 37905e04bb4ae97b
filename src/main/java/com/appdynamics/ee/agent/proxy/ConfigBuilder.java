/*
 * Produces the next RuntimeFlags from an existing one, copy-on-write style. The constructor copies
 * every field of the source and fixes a version one higher than the source's. Each with method
 * replaces one field, stamps the new value with that version where it is wrapped in VersionedValue
 * or VersionedList, and marks the builder dirty. build then either hands back the untouched source
 * or creates a new RuntimeFlags holding the mix of replaced and carried-over fields, so each
 * field's stamp records the version in which it was last set.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointDefinition;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;

import java.util.List;

public class ConfigBuilder {
    /**
     * Returned as is by build when no with method has run, so an unchanged configuration keeps its
     * identity and its version.
     */
    private final RuntimeFlags sourceConfig;
    /**
     * Fixed at construction; every value set through this builder is stamped with it, and a
     * rebuilt RuntimeFlags carries it.
     */
    private final long version;
    /**
     * Set by any with method and never cleared, so a single with call is enough to make build
     * create a new object.
     */
    private boolean dirty;
    private VersionedValue<PHPAgentProtobufs.TransactionConfig> transactionConfig;
    private VersionedValue<PHPAgentProtobufs.TransactionInfo> transactionInfo;
    private VersionedValue<PHPAgentProtobufs.AgentIdentity> agentIdentity;
    private VersionedValue<BackendCfg.BackendConfig> backendConfig;
    private VersionedValue<PHPAgentProtobufs.BackendInfo> backendInfo;
    private VersionedValue<PHPAgentProtobufs.ErrorConfig> errorConfig;
    private VersionedValue<PHPAgentProtobufs.CallgraphConfig> callgraphConfig;
    private VersionedValue<PHPAgentProtobufs.EUMConfig> eumConfig;
    /**
     * Kept without a version stamp, unlike most other fields, so replacing it changes no stamp.
     */
    private PHPAgentProtobufs.ConfigResponse.AgentState agentState;
    private MemorySampler interval;
    private VersionedValue<PHPAgentProtobufs.ConfigResponse.Command> command;
    private VersionedList<PHPAgentProtobufs.DataGatherer> dataGatherers;
    private VersionedValue<PHPAgentProtobufs.DataGathererBTConfig> dataGathererBtConfig;
    private VersionedValue<PHPAgentProtobufs.InstanceTrackingConfig> instanceTrackingConfig;
    private VersionedValue<PHPAgentProtobufs.InformationPointConfig> infoPointConfig;
    private VersionedValue<PHPAgentProtobufs.AnalyticsConfig> analyticsConfig;
    /**
     * Replaced only together with the information point config in withInfoPointConfig, and carried
     * into the result unstamped.
     */
    private BoundedCacheMap<Long, InfoPointDefinition> btMetrics;

    public ConfigBuilder(RuntimeFlags runtimeFlags) {
        boolean toggle = AgentFlags.toggleEnabled;
        this.sourceConfig = runtimeFlags;
        this.dirty = false;
        // For a source at version 4 the builder works at version 5, while untouched fields keep
        // their older stamps such as 4 or 2.
        this.version = RuntimeFlags.getVersion(runtimeFlags) + 1L;
        this.transactionConfig = RuntimeFlags.getTransactionConfig(runtimeFlags);
        this.transactionInfo = RuntimeFlags.getTransactionInfo(runtimeFlags);
        this.agentIdentity = RuntimeFlags.getAgentIdentity(runtimeFlags);
        this.backendConfig = RuntimeFlags.getBackendConfig(runtimeFlags);
        this.backendInfo = RuntimeFlags.getBackendInfo(runtimeFlags);
        this.errorConfig = RuntimeFlags.getErrorConfig(runtimeFlags);
        this.callgraphConfig = RuntimeFlags.getCallgraphConfig(runtimeFlags);
        this.eumConfig = RuntimeFlags.getEumConfig(runtimeFlags);
        this.dataGatherers = RuntimeFlags.getDataGatherers(runtimeFlags);
        this.dataGathererBtConfig = RuntimeFlags.getDataGathererBtConfig(runtimeFlags);
        this.instanceTrackingConfig = RuntimeFlags.getInstanceTrackingConfig(runtimeFlags);
        this.infoPointConfig = RuntimeFlags.getInfoPointConfig(runtimeFlags);
        this.analyticsConfig = RuntimeFlags.getAnalyticsConfig(runtimeFlags);
        this.btMetrics = runtimeFlags.getInfoPointCache();
        this.agentState = RuntimeFlags.getAgentState(runtimeFlags);
        this.interval = RuntimeFlags.getInterval(runtimeFlags);
        this.command = RuntimeFlags.getCommand(runtimeFlags);
        if (toggle) {
            AgentFlags.toggleState = !AgentFlags.toggleState;
        }
    }

    /**
     * Works like the other with methods: it replaces the field with a value stamped at
     * this.version, marks the builder dirty and returns it for chaining; a later call for the same
     * field overwrites the earlier value.
     */
    public ConfigBuilder withTransactionConfig(PHPAgentProtobufs.TransactionConfig transactionConfig) {
        this.transactionConfig = new VersionedValue<PHPAgentProtobufs.TransactionConfig>(this.version, transactionConfig);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withTransactionInfo(PHPAgentProtobufs.TransactionInfo transactionInfo) {
        this.transactionInfo = new VersionedValue<PHPAgentProtobufs.TransactionInfo>(this.version, transactionInfo);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withAgentIdentity(PHPAgentProtobufs.AgentIdentity agentIdentity) {
        this.agentIdentity = new VersionedValue<PHPAgentProtobufs.AgentIdentity>(this.version, agentIdentity);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withBackendConfig(BackendCfg.BackendConfig backendConfig) {
        this.backendConfig = new VersionedValue<BackendCfg.BackendConfig>(this.version, backendConfig);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withBackendInfo(PHPAgentProtobufs.BackendInfo backendInfo) {
        this.backendInfo = new VersionedValue<PHPAgentProtobufs.BackendInfo>(this.version, backendInfo);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withErrorConfig(PHPAgentProtobufs.ErrorConfig errorConfig) {
        this.errorConfig = new VersionedValue<PHPAgentProtobufs.ErrorConfig>(this.version, errorConfig);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withCallgraphConfig(PHPAgentProtobufs.CallgraphConfig callgraphConfig) {
        this.callgraphConfig = new VersionedValue<PHPAgentProtobufs.CallgraphConfig>(this.version, callgraphConfig);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withEumConfig(PHPAgentProtobufs.EUMConfig eUMConfig) {
        this.eumConfig = new VersionedValue<PHPAgentProtobufs.EUMConfig>(this.version, eUMConfig);
        this.dirty = true;
        return this;
    }

    /**
     * The gatherers are replaced as one stamped list, not merged with the ones carried over from
     * the source.
     */
    public ConfigBuilder withDataGatherers(List<PHPAgentProtobufs.DataGatherer> list) {
        this.dataGatherers = new VersionedList<PHPAgentProtobufs.DataGatherer>(this.version, list);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withDataGathererBtConfig(PHPAgentProtobufs.DataGathererBTConfig dataGathererBTConfig) {
        this.dataGathererBtConfig = new VersionedValue<PHPAgentProtobufs.DataGathererBTConfig>(this.version, dataGathererBTConfig);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withInstanceTrackingConfig(PHPAgentProtobufs.InstanceTrackingConfig instanceTrackingConfig) {
        this.instanceTrackingConfig = new VersionedValue<PHPAgentProtobufs.InstanceTrackingConfig>(this.version, instanceTrackingConfig);
        this.dirty = true;
        return this;
    }

    /**
     * Sets the info point config and its cache in one step; only the config gets the version
     * stamp.
     */
    public ConfigBuilder withInfoPointConfig(PHPAgentProtobufs.InformationPointConfig informationPointConfig, BoundedCacheMap<Long, InfoPointDefinition> boundedCache) {
        this.infoPointConfig = new VersionedValue<PHPAgentProtobufs.InformationPointConfig>(this.version, informationPointConfig);
        this.btMetrics = boundedCache;
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withAnalyticsConfig(PHPAgentProtobufs.AnalyticsConfig analyticsConfig) {
        this.analyticsConfig = new VersionedValue<PHPAgentProtobufs.AnalyticsConfig>(this.version, analyticsConfig);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withAgentState(PHPAgentProtobufs.ConfigResponse.AgentState agentState) {
        this.agentState = agentState;
        this.dirty = true;
        return this;
    }

    /**
     * The raw value goes straight into a new MemorySampler, with no version stamp.
     */
    public ConfigBuilder withInterval(long l2) {
        this.interval = new MemorySampler(l2);
        this.dirty = true;
        return this;
    }

    public ConfigBuilder withCommand(PHPAgentProtobufs.ConfigResponse.Command command) {
        this.command = new VersionedValue<PHPAgentProtobufs.ConfigResponse.Command>(this.version, command);
        this.dirty = true;
        return this;
    }

    /**
     * Call after all with methods; calling it again on the same dirty builder creates another
     * RuntimeFlags with the same version.
     */
    public RuntimeFlags build() {
        // Nothing was replaced, so no new version is made: the source, still at its old version,
        // is returned.
        if (!this.dirty) {
            return this.sourceConfig;
        }
        // The arguments are positional, so a new field must be added here in the order the
        // RuntimeFlags constructor expects.
        return new RuntimeFlags(this.version, this.transactionConfig, this.transactionInfo, this.agentIdentity, this.backendConfig, this.backendInfo, this.errorConfig, this.callgraphConfig, this.eumConfig, this.dataGatherers, this.dataGathererBtConfig, this.instanceTrackingConfig, this.infoPointConfig, this.analyticsConfig, this.btMetrics, this.agentState, this.interval, this.command);
    }
}
