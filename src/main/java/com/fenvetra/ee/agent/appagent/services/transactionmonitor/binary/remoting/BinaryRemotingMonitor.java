/*
 * Wires binary remoting and CQL monitoring into the transaction service framework. initialize
 * builds one BinaryRemotingInstrumentor and one CqlCollector from the config manager. instrument
 * later gives both of them the instrumentation context, the snapshot manager, the current
 * match-point config and the service endpoints, then has each register its interceptors. When the
 * match-point config or the endpoint definitions change, the superclass handles the update first;
 * if the service is enabled, both collectors then register their interceptors again. initialize
 * must run before instrument or either update callback, because the collectors are only created
 * there.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CqlCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoConfigHolder;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.proto.DefaultEndpointStrategy;

import java.util.List;

public class BinaryRemotingMonitor extends AbstractTransactionService {
    /**
     * Service name returned by getName, produced once at class load through decode.
     */
    private static final String name = decode("".toCharArray());

    /**
     * Holder returned by getConfig; the config argument of initialize is a separate parameter and
     * does not replace it.
     */
    private PojoConfigHolder config = new PojoConfigHolder();

    private BinaryRemotingInstrumentor remotingCollector;
    private CqlCollector cqlCollector;

    public BinaryRemotingMonitor(TransactionMonitor ctx) {
        super(ctx);
    }

    @Override
    public void initialize(ConfigData config, IConfigManager manager) {
        // Both collectors are built from the same config manager. Until this runs the fields are
        // null, so instrument or an enabled update callback would throw NullPointerException.
        remotingCollector = new BinaryRemotingInstrumentor(manager);
        cqlCollector = new CqlCollector(manager);
    }

    @Override
    protected String getName() {
        return name;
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
        // Handlers are built from the inherited agentContext, independently of the two collectors.
        transactionHandlers.add(new BinaryRemotingInterceptors(agentContext));
    }

    @Override
    protected void instrument(InstrumentationContext instrumentationCtx, SnapshotManager snapshotCctx) {
        // Both collectors are initialized before either registers interceptors. The match-point
        // config and endpoints are read from the superclass getters on each call.
        remotingCollector.initialize(instrumentationCtx, snapshotCctx, getMatchPointConfig(), getServiceEndpoints());
        cqlCollector.initialize(instrumentationCtx, snapshotCctx, getMatchPointConfig(), getServiceEndpoints());
        remotingCollector.registerInterceptors();
        cqlCollector.registerInterceptors();
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void onConfigChanged(TransactionMatchPointConfig newConfig) throws ConfigurationException {
        // Interceptors are registered again only after the superclass has processed the new
        // config, and not at all while the service is disabled.
        super.onConfigChanged(newConfig);
        if (isEnabled()) {
            remotingCollector.registerInterceptors();
            cqlCollector.registerInterceptors();
        }
    }

    @Override
    public void updateServiceEndpointDefinitions(List<ServiceEndpointDefinition> endpointDefinitions) {
        super.updateServiceEndpointDefinitions(endpointDefinitions);
        // Same order as onConfigChanged: the superclass stores the definitions first, then the
        // collectors register again if the service is enabled.
        if (isEnabled()) {
            remotingCollector.registerInterceptors();
            cqlCollector.registerInterceptors();
        }
    }

    /**
     * XORs each character in place with one of five constants chosen by index mod 5; for example
     * index 7 gives 7 % 5 = 2, so the key is 75. The result is interned so equal names share one
     * String instance, and the caller's array is modified.
     */
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 57;
                    break;
                case 1:
                    c ^= 65;
                    break;
                case 2:
                    c ^= 75;
                    break;
                case 3:
                    c ^= 15;
                    break;
                default:
                    c ^= 93;
                    break;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
