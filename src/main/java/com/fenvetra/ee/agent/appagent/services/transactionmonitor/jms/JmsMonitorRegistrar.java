package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BatchInstrumentor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatchPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatchPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterfaceMatchPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSpec;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IDynamicConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptionProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JmsMonitorRegistrar extends AbstractInterceptionProvider implements IJmsMonitor, ServicePropertyListener, IDynamicConfigListener {
    private static final Logger logger;
    private Map<String, String> properties;
    public static final String METHOD_NAME;
    public static final String FIRST_TRANSACTION_METHOD_NAME;
    public static final String SECOND_TRANSACTION_METHOD_NAME;
    private InstrumentationContext instrumentor;
    private BatchInstrumentor batchInstrumentor;
    private final JmsMonitorConfig config;
    private static final String[] STRINGS;

    static {
        String[] strings = new String[22];
        METHOD_NAME = decode(toChars(""));
        FIRST_TRANSACTION_METHOD_NAME = decode(toChars(""));
        SECOND_TRANSACTION_METHOD_NAME = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        strings[20] = decode(toChars(""));
        strings[21] = decode(toChars(""));
        STRINGS = strings;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public JmsMonitorRegistrar(JmsMonitorConfig config) {
        this.config = config;
    }

    @Override
    public void initialize(ConfigData config, IConfigManager configManager) {
        this.properties = config.getProperties();
        configManager.registerConfigPropertyChangeListener(STRINGS[1], STRINGS[0], this);
    }

    @Override
    public void addMatchPoint(InstrumentationContext instrumentor, SnapshotService transactionExecutor, TransactionMatchPointConfig matchPointConfig, ServiceEndpointMatchRules endPointManager) {
    }

    @Override
    public void shutdown() {
    }

    public void install(InstrumentationContext instrumentor, SnapshotService transactionExecutor) {
        this.instrumentor = instrumentor;
        this.batchInstrumentor = new BatchInstrumentor(logger, instrumentor);
        if (this.config.getInterceptionConfig().isEnabled() || this.isAlwaysEnabled()) {
            if (logger.isInfoEnabled()) {
                logger.info(STRINGS[21]);
            }
            this.registerInterceptors(instrumentor);
            this.installConfiguredClasses();
            new JmsSnapshotRegistrar(transactionExecutor).register();
        } else if (logger.isInfoEnabled()) {
            logger.info(STRINGS[20]);
        }
        instrumentor.getDynamicConfigRegistry().addListener(STRINGS[4], this);
        instrumentor.getDynamicConfigRegistry().addListener(STRINGS[5], this);
    }

    private MethodSpec defaultMethodSpec() {
        return new MethodSpec(METHOD_NAME, new String[]{STRINGS[17]});
    }

    private List<MethodSpec> transactionMethodSpecs() {
        ArrayList<MethodSpec> list = new ArrayList<MethodSpec>();
        list.add(new MethodSpec(FIRST_TRANSACTION_METHOD_NAME, new String[]{STRINGS[17]}));
        list.add(new MethodSpec(SECOND_TRANSACTION_METHOD_NAME, new String[]{STRINGS[17], STRINGS[18]}));
        return list;
    }

    private MethodSpec extendedMethodSpec() {
        return new MethodSpec(METHOD_NAME, new String[]{STRINGS[17], STRINGS[19]});
    }

    private void installConfiguredClasses() {
        if (this.config.getInterceptionConfig().isEnabled()) {
            try {
                this.batchInstrumentor.begin();
                for (String methodDescriptor : (List<String>) StringUtils.splitToList(this.properties.get(STRINGS[0]))) {
                    logger.info(STRINGS[2] + methodDescriptor + "");
                    ClassNameMatchPoint locationPP = new ClassNameMatchPoint(methodDescriptor, this.defaultMethodSpec());
                    InterceptionConfig insCfg = new InterceptionConfig(locationPP, JmsInterceptor.class);
                    this.batchInstrumentor.add(insCfg);
                }
                this.batchInstrumentor.apply();
            }
            catch (InstrumentationException e) {
                e.log(logger, this.getClass().getSimpleName() + STRINGS[3]);
            }
        }
    }

    private void registerInterceptors(InstrumentationContext instrumentor) {
        InterceptorClassRegistryBoot.bindClass(JmsInterceptor.class.getName(), JmsInterceptor.class);
        ClassHierarchyMatchPoint jmsTxPP = new ClassHierarchyMatchPoint(STRINGS[11], new JmsClassMatcher(), this.defaultMethodSpec());
        InterceptionConfig insCfg = new InterceptionConfig(jmsTxPP, JmsInterceptor.class);
        insCfg.setDynamicPropertyName(STRINGS[4]);
        instrumentor.getInterceptionRegistry().register(insCfg);
        InterceptorClassRegistryBoot.bindClass(JmsTransactionInterceptor.class.getName(), JmsTransactionInterceptor.class);
        ClassHierarchyMatchPoint transactionPoints = new ClassHierarchyMatchPoint(STRINGS[9], this.transactionMethodSpecs());
        insCfg = new InterceptionConfig(transactionPoints, JmsTransactionInterceptor.class);
        insCfg.setDynamicPropertyName(STRINGS[5]);
        instrumentor.getInterceptionRegistry().register(insCfg);
        logger.info(STRINGS[13]);
        InterfaceMatchPoint endPoints = new InterfaceMatchPoint(STRINGS[10], this.defaultMethodSpec());
        insCfg = new InterceptionConfig(endPoints, JmsInterceptor.class);
        instrumentor.getInterceptionRegistry().register(insCfg);
        logger.info(STRINGS[14]);
        ClassNameMatchPoint bpDetect = new ClassNameMatchPoint(STRINGS[8], this.defaultMethodSpec());
        insCfg = new InterceptionConfig(bpDetect, JmsInterceptor.class);
        instrumentor.getInterceptionRegistry().register(insCfg);
        ClassHierarchyMatchPoint bpSplit = new ClassHierarchyMatchPoint(STRINGS[12], this.extendedMethodSpec());
        insCfg = new InterceptionConfig(bpSplit, JmsInterceptor.class);
        instrumentor.getInterceptionRegistry().register(insCfg);
    }

    @Override
    public void onConfigValuesChanged(String configPropertyName, Set<String> configValues) {
        if (configPropertyName.equals(STRINGS[4])) {
            for (String className : configValues) {
                logger.info(STRINGS[2] + className + "");
                ClassNameMatchPoint locationPP = new ClassNameMatchPoint(className, this.defaultMethodSpec());
                InterceptionConfig insCfg = new InterceptionConfig(locationPP, JmsInterceptor.class);
                this.instrumentor.getInterceptionRegistry().register(insCfg);
                try {
                    this.instrumentor.retransformClasses(new String[]{className});
                }
                catch (InstrumentationException e) {
                    e.log(logger, this.getClass().getSimpleName() + STRINGS[6]);
                }
            }
        }
        if (configPropertyName.equals(STRINGS[5])) {
            for (String className : configValues) {
                logger.info(STRINGS[7] + className + "");
                ClassNameMatchPoint transactionPoints = new ClassNameMatchPoint(className, this.transactionMethodSpecs());
                InterceptionConfig insCfg = new InterceptionConfig(transactionPoints, JmsTransactionInterceptor.class);
                this.instrumentor.getInterceptionRegistry().register(insCfg);
                try {
                    this.instrumentor.retransformClasses(new String[]{className});
                }
                catch (InstrumentationException e) {
                    e.log(logger, this.getClass().getSimpleName() + STRINGS[6]);
                }
            }
        }
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newValue) {
        logger.info(STRINGS[16] + propertyName + STRINGS[15] + newValue + "");
        if (propertyName.equals(STRINGS[0])) {
            this.properties.put(propertyName, newValue);
            if (!AgentKernel.getInstance().isShuttingDown()) {
                this.installConfiguredClasses();
            }
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    // XORs each character with a five-value rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
