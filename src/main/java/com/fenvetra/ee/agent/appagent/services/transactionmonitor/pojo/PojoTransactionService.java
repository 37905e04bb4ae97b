/*
 * Runs the transaction service for plain Java entry points. It keeps a registry of predefined POJO
 * definitions, a list of enabled frameworks set by one service property, and a
 * CustomMatchPointHandler that turns match-point configuration into instrumentation. initialize
 * loads the registry, subscribes to that property and starts with POJOFramework.ALL.
 * servicePropertyChanged rebuilds the framework list and re-runs applyConfig with the last
 * configuration it received. applyConfig adds the chosen definitions' custom match points to the
 * current match-point config, feeds it to customMatchPoints and, when the agent is enabled, to the
 * handler, then re-instruments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.POJOFramework;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.PojoDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.PojoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointProcessor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.proto.DefaultEndpointStrategy;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

public class PojoTransactionService extends AbstractTransactionService implements ServicePropertyListener {
    private static final Logger logger;
    private static final String propertyName;
    /**
     * Filled by registry.load() in initialize; applyConfig reads it through getAll and findByName,
     * so initialize has to run first.
     */
    private final PojoRegistry registry;
    /**
     * Written by initialize and servicePropertyChanged and read by applyConfig; the last two are
     * synchronized on this service, so a rebuild never interleaves with an apply.
     */
    private List<POJOFramework> frameworks;
    private CustomMatchPointHandler handler;
    /**
     * The last configuration given to applyConfig. While it is still null, a property change only
     * updates frameworks and applies nothing.
     */
    private TransactionMatchPointConfig config;
    private PojoConfigHolder configHolder = new PojoConfigHolder();
    /**
     * Index 0 is the service name used for listener registration and index 1 is returned by
     * getName. Indexes 2 and 3 are the warning texts used in servicePropertyChanged.
     */
    private static final String[] strings;

    static {
        String[] values = new String[4];
        propertyName = decode(toChars(""));
        values[0] = decode(toChars(""));
        values[1] = decode(toChars(""));
        values[2] = decode(toChars(""));
        values[3] = decode(toChars(""));
        strings = values;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public PojoTransactionService(TransactionMonitor context) {
        super(context);
        int i = AgentFlags.serviceGuard;
        registry = new PojoRegistry();
        frameworks = new ArrayList<POJOFramework>();
        handler = new CustomMatchPointHandler();
        // Adds an endpoint processor to the list inherited from AbstractTransactionService
        // alongside the constructor's own registry, framework list and handler.
        serviceEndpointProcessors.add(new ServiceEndpointProcessor());
        if(AgentFlags.toggle) AgentFlags.serviceGuard = i + 1;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        return new DefaultEndpointStrategy();
    }

    @Override
    protected String getName() {
        return strings[1];
    }

    @Override
    protected void registerHandlers() {
        transactionHandlers.add(new PojoTransactionHandler(agentContext));
    }

    @Override
    public ConfigSource getConfig() {
        return configHolder;
    }

    /**
     * The framework list is reset to ALL, so every registered definition applies until the
     * property says otherwise.
     */
    @Override
    public void initialize(ConfigData configData, IConfigManager configManager) {
        registry.load();
        String[] propertyNames = {propertyName};
        configManager.registerConfigPropertyChangeListener(strings[0], propertyNames, this);
        frameworks.clear();
        frameworks.add(POJOFramework.ALL);

    }

    @Override
    public void updateMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        if (isEnabled()) {
            handler.updateMatchPoint(matchPointConfig);
            handler.instrument();
        }
    }

    /**
     * Unlike updateMatchPointConfig, this only clears the handler's match point and does not call
     * instrument.
     */
    @Override
    public void clearMatchPointConfig() {
        if (isEnabled()) {
            handler.updateMatchPoint(null);
        }
    }

    /**
     * configure must come before instrument so the handler instruments with the current match
     * points and service endpoints. Unlike the update methods, this runs whether or not the
     * service is enabled.
     */
    @Override
    public void instrument(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext) {
        handler.configure(instrumentationContext, snapshotContext, getMatchPointConfig(), getServiceEndpoints());
        handler.instrument();
    }

    @Override
    public void onConfigChanged(TransactionMatchPointConfig transactionConfig) throws ConfigurationException {
        // The superclass stores the new config first, so getMatchPointConfig below returns the
        // updated state.
        super.onConfigChanged(transactionConfig);
        if (isEnabled()) {
            handler.setMatchPointConfig(getMatchPointConfig());
            handler.instrument();
        }
    }

    @Override
    public void updateServiceEndpointDefinitions(List<ServiceEndpointDefinition> serviceEndpointDefinitionList) {
        super.updateServiceEndpointDefinitions(serviceEndpointDefinitionList);
        if (isEnabled()) {
            handler.setServiceEndpoints(getServiceEndpoints());
            handler.instrument();
        }
    }

    @Override
    public void updateServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigList) {
        super.updateServiceEndpointMatchConfigs(serviceEndpointMatchConfigList);
        if (isEnabled()) {
            handler.setServiceEndpoints(getServiceEndpoints());
            handler.instrument();
        }
    }

    @Override
    public boolean shouldSkipSnapshot() {
        return false;
    }

    @Override
    public void shutdown() {

    }

    /**
     * Chooses definitions from frameworks. A list holding ALL uses every registry definition. NONE
     * yields an empty list. Any other framework's value is tokenized and each token is looked up
     * by name, with unknown names dropped.
     */
    @Override
    public synchronized void applyConfig(TransactionMatchPointConfig transactionConfig) throws ConfigurationException {
        int i = AgentFlags.serviceGuard;
        config = transactionConfig;
        // Must run before getMatchPointConfig is read below, so the custom match points are added
        // to the config being applied.
        super.applyConfig(transactionConfig);
        Collection<PojoDefinition> definitions = null;
        for (POJOFramework framework : frameworks) {
            if (framework == POJOFramework.ALL) {
                definitions = registry.getAll();
                break;
            }
            if (framework == POJOFramework.NONE) {
                definitions = new ArrayList<PojoDefinition>();
                if(i == 0) break;
                AgentFlags.toggle = !AgentFlags.toggle;
            }
            definitions = new ArrayList<PojoDefinition>();
            StringTokenizer tokenizer = new StringTokenizer(framework.getValue(), "");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                PojoDefinition definition = registry.findByName(token);
                if (definition != null) definitions.add(definition);
                if(i != 0) break;
            }
            if(i != 0) break;
        }

        TransactionMatchPointConfig matchPointConfig = getMatchPointConfig();
        // Each definition's custom match points are appended to the current match-point config;
        // with a null config they are skipped, but customMatchPoints is still updated below.
        for(PojoDefinition definition : definitions) {
            for(CustomMatchPointDefinition pointDefinition : definition.getMatchPointDefinitions()) {
                if(matchPointConfig != null) {
                    matchPointConfig.addCustomMatchPointDefinition(pointDefinition);
                }
                if(i != 0) break;
            }
            if(i != 0) break;
        }

        customMatchPoints.update(matchPointConfig);
        super.notifyConfigApplied();
        // This checks the agent-wide enabled flag from AgentContext, not this service's isEnabled
        // used by the other update methods.
        if (AgentContext.getInstance().isEnabled()) {
            handler.setMatchPointConfig(matchPointConfig);
            handler.instrument();
        }
    }

    /**
     * Reacts only to the property registered in initialize. Values that POJOFramework.getEnumValue
     * does not recognise are logged and left out, and an empty result becomes NONE, so applyConfig
     * adds no definitions.
     */
    public synchronized void servicePropertyChanged(String serviceName, String changedProperty, String value) {
        int i = AgentFlags.serviceGuard;
        if(changedProperty.equals(propertyName)) {
            frameworks.clear();
            for(String val : value.split("")) {
                POJOFramework framework = POJOFramework.getEnumValue(val);
                if(framework == null) {
                    logger.warn(strings[2] + val);
                    if(i != 0) frameworks.add(framework);
                } else {
                    frameworks.add(framework);
                }
                if(i != 0) break;
            }
            if(frameworks.size() == 0) {
                frameworks.add(POJOFramework.NONE);
            }
            try {
                if(config != null) {
                    // applyConfig locks the same monitor this thread already holds, so the nested
                    // call proceeds. A ConfigurationException is logged, not thrown.
                    applyConfig(config);
                }
            } catch (ConfigurationException e) {
                logger.warn(strings[3], e);
            }
        }


    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    /**
     * Rewrites the array in place with five keys cycled by index modulo 5, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
