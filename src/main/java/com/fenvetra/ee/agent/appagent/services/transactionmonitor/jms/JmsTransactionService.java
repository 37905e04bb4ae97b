/*
 * Runs JMS transaction monitoring. It owns a config source and a registrar that receives the agent
 * config and match point changes. `registerHandlers` adds a JMS message detector and prepares the
 * RabbitMQ holders. `instrument` stores the instrumentation context and starts the registrar.
 * Later config and endpoint changes push the current service endpoints to
 * `RabbitMqInterceptorBootstrap` and register again with that stored context. Because the context
 * is stored only by `instrument`, a config or endpoint update before instrumentation registers
 * with null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationException;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

import java.util.List;

public class JmsTransactionService extends AbstractTransactionService {
    private static final Logger log;
    private static final String name;
    /**
     * Built in the constructor with a back reference to this service. It receives `initialize`,
     * `start`, match point updates and resets.
     */
    private JmsMonitorRegistrar monitorRegistrar;
    /**
     * The instrumentation context saved by `instrument`, despite its name. It stays null until
     * `instrument` runs.
     */
    private InstrumentationContext discoveryRule;
    private JmsConfigSource configSource;

    static {
        name = decodeString(decodeChars(""));
        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    public JmsTransactionService(final TransactionMonitor context) {
        super(context);
        this.configSource = new JmsConfigSource();
        this.monitorRegistrar = new JmsMonitorRegistrar(this);
    }

    @Override
    public void initialize(final ConfigData data, final IConfigManager manager) {
        // All initialisation is delegated to the registrar; the service itself keeps no config
        // data.
        this.monitorRegistrar.init(data, manager);
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        return new DefaultEndpointStrategy();
    }

    @Override
    public ConfigSource getConfig() {
        return this.configSource;
    }

    @Override
    protected void registerHandlers() {
        // The detector uses the agent context from the base class. The RabbitMQ holders get both
        // this service and that context.
        transactionHandlers.add(new JmsMessageDetector(this.agentContext));
        RabbitMqInterceptorBootstrap.initializeHolders(this, this.agentContext);
    }

    @Override
    protected String getName() {
        return JmsTransactionService.name;
    }

    @Override
    public void applyConfig(final TransactionMatchPointConfig config) throws ConfigurationException {
        // The base class applies the config first. RabbitMQ endpoint configuration is refreshed
        // and registered only when this service then reports itself enabled.
        super.applyConfig(config);
        if (this.isEnabled()) {
            RabbitMqInterceptorBootstrap.setServiceEndpointConfig(this.getServiceEndpoints());
            RabbitMqInterceptorBootstrap.register(this.discoveryRule);
        }
    }

    @Override
    public void updateServiceEndpointDefinitions(final List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        // Unlike `applyConfig`, the two endpoint updates push to RabbitMQ and register without
        // checking whether the service is enabled.
        super.updateServiceEndpointDefinitions(serviceEndpointDefinitions);
        RabbitMqInterceptorBootstrap.setServiceEndpointConfig(this.getServiceEndpoints());
        RabbitMqInterceptorBootstrap.register(this.discoveryRule);
    }

    @Override
    public void updateServiceEndpointMatchConfigs(final List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {
        super.updateServiceEndpointMatchConfigs(serviceEndpointMatchConfigs);
        RabbitMqInterceptorBootstrap.setServiceEndpointConfig(this.getServiceEndpoints());
        RabbitMqInterceptorBootstrap.register(this.discoveryRule);
    }

    @Override
    protected void instrument(final InstrumentationContext engine, final SnapshotManager snapshotContext2) {
        // The context must be stored before the registrar starts and before the RabbitMQ
        // registration, because both read it.
        this.discoveryRule = engine;
        this.monitorRegistrar.start(this.discoveryRule, snapshotContext2);
        RabbitMqInterceptorBootstrap.setServiceEndpointConfig(this.getServiceEndpoints());
        RabbitMqInterceptorBootstrap.setServiceEndpointConfig(this.getServiceEndpoints());
        RabbitMqInterceptorBootstrap.register(this.discoveryRule);
    }

    @Override
    public void refresh() {
        // Refresh is not supported, so any call throws; changes arrive through the update methods
        // instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateMatchPointConfig(final TransactionMatchPointConfig mc) {
        if (this.isEnabled()) {
            // The new config is handed over first and the registrar is reset after. Nothing
            // happens when the service is disabled.
            this.monitorRegistrar.applyMatchPointConfig(mc);
            this.monitorRegistrar.reset();
        }
    }

    @Override
    public void clearMatchPointConfig() {
        if (this.isEnabled()) {
            // Passing null to the registrar clears its match point config; no reset follows,
            // unlike the update path.
            this.monitorRegistrar.applyMatchPointConfig(null);
        }
    }

    /**
     * Alters only an input of exactly one character, by XOR with a fixed character.
     */
    private static char[] decodeChars(final String strings) {
        final char[] bytes = strings.toCharArray();
        if (bytes.length == 1) {
            final int n = 0;
            bytes[n] ^= '5';
        }
        return bytes;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(final char[] bytes) {
        // XORs each character in place with a key chosen by index modulo 5, so index 4 uses 53,
        // then interns the string.
        int n;
        for (int length = bytes.length, i = 0; i < length; ++i) {
            switch (i % 5) {
                case 0: {
                    n = 100;
                    break;
                }
                case 1: {
                    n = 120;
                    break;
                }
                case 2: {
                    n = 30;
                    break;
                }
                case 3: {
                    n = 93;
                    break;
                }
                default: {
                    n = 53;
                    break;
                }
            }
            bytes[i] ^= (char)n;
        }
        return new String(bytes).intern();
    }

}
