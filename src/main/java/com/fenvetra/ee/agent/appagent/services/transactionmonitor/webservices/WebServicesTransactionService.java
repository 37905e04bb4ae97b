package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;

import java.util.List;

public class WebServicesTransactionService extends AbstractTransactionService {
    private static final String configKey;
    static {
        char[] data;
        int len=(data="".toCharArray()).length;for(int i=0;len>i;i++){data[i]=(char)(data[i]^(i%5==0?'\u0007':i%5==1?'d':i%5==2?'F':i%5==3?'T':'\u000b'));}
        configKey = new String(data).intern();
    }
    private ConfigSource config;
    private WebServicesMonitor monitor;
    private WebServiceConfigListener configListener;

    public WebServicesTransactionService(TransactionMonitor agentContext) {
        super(agentContext);
        config = new WebServiceConfigSource();
        monitor = new WebServicesMonitor();
    }

    @Override
    protected String getName() {
        return configKey;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        return new DefaultEndpointStrategy();
    }

    @Override
    public ConfigSource getConfig() {
        return config;
    }

    @Override
    protected void registerHandlers() {
        transactionHandlers.add(new WebServiceHandler(agentContext, configListener));
    }

    @Override
    public void onConfigChanged(TransactionMatchPointConfig config) throws ConfigurationException {
        super.applyConfig(config);

        if (isEnabled()) {
            monitor.setTransactionConfig(getMatchPointConfig());
            monitor.refresh();
        }
    }

    @Override
    public void updateServiceEndpointDefinitions(List<ServiceEndpointDefinition> adminEndpoints) {
        super.updateServiceEndpointDefinitions(adminEndpoints);

        if (isEnabled()) {
            monitor.setServiceEndpoints(getServiceEndpoints());
            monitor.refresh();
        }
    }

    @Override
    public void updateServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> configs) {
        super.updateServiceEndpointMatchConfigs(configs);

        if (isEnabled()) {
            monitor.setServiceEndpoints(getServiceEndpoints());
            monitor.refresh();
        }
    }

    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        new JaxRsConfiguration(configData, configManager);
        configListener = new WebServiceConfigListener(configData, configManager);
    }

    @Override
    public void updateMatchPointConfig(TransactionMatchPointConfig eumSettings) {
        if (isEnabled()) {
            monitor.setMatchPointConfig(eumSettings);
            monitor.refresh();
        }
    }

    @Override
    public void clearMatchPointConfig() {
        if (isEnabled()) {
            monitor.setMatchPointConfig((TransactionMatchPointConfig)null);
        }
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void instrument(InstrumentationContext instrumentContext, SnapshotManager snapshotContext) {
        monitor.instrument(instrumentContext, snapshotContext, getMatchPointConfig(), getServiceEndpoints());
        monitor.refresh();
    }

}
