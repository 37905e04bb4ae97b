/*
 * Wires JMS transaction monitoring into the bytecode instrumentation engine. start runs once an
 * instrumentation context exists. If the JMS service has enabled match points or the
 * always-instrument property is true, start binds the listener and completion interceptors to
 * several class and method rules, instruments the extra classes listed in a property, and
 * registers snapshot support. Either way, start then listens on two class-set properties, so
 * classes named later are bound and retransformed at run time. installConfiguredClasses and
 * servicePropertyChanged dereference the properties map stored by init, and onClassSetChanged uses
 * the context stored by start.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ClassSetChangeListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InstrumentationExclusionFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorBase;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JmsMonitorRegistrar implements ServicePropertyListener, ClassSetChangeListener {
    private static final Logger logger;
    /**
     * Set by init from ConfigData, and servicePropertyChanged writes new values into this same map
     * with put.
     */
    private Map<String, String> properties;
    /**
     * METHOD_NAME is used by both the default and the extended signature. The two transaction
     * names make up the signatures bound to the completion interceptor.
     */
    public static final String METHOD_NAME;
    public static final String FIRST_TRANSACTION_METHOD_NAME;
    public static final String SECOND_TRANSACTION_METHOD_NAME;
    /**
     * Assigned in start and stays null until then, and onClassSetChanged registers and
     * retransforms through it.
     */
    private InstrumentationContext instrumentor;
    /**
     * Created in start, so installConfiguredClasses depends on start having run first.
     */
    private InstrumentationSession batchInstrumentor;
    private final JmsTransactionService config;
    /**
     * Index 0 is the property read by installConfiguredClasses and matched in
     * servicePropertyChanged. Indexes 4 and 5 are the class-set property names, and 17 to 19 are
     * the parameter types used in signatures. Indexes 8 to 12 are rule targets, and the remaining
     * indexes are log text.
     */
    private static final String[] STRINGS;

    static {
        // All 22 slots are filled before the array is assigned to STRINGS.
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

    public JmsMonitorRegistrar(JmsTransactionService config) {
        this.config = config;
    }

    public void init(ConfigData config, IConfigManager configManager) {
        this.properties = config.getProperties();
        // Registers this object for changes to the property at index 0, so a new class list can be
        // installed without a restart.
        configManager.registerConfigPropertyChangeListener(STRINGS[1], STRINGS[0], this);
    }

    public void applyMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
    }

    public void reset() {
    }

    public void start(InstrumentationContext instrumentor, SnapshotManager transactionExecutor) {
        this.instrumentor = instrumentor;
        this.batchInstrumentor = new InstrumentationSession(logger, instrumentor);
        // the JMS service's match points, or the service's property that instruments it always
        TransactionMatchPointConfig matchPoints = this.config.getMatchPointConfig();
        // && binds tighter than ||, so this reads as (match points present and enabled) or
        // always-enabled. The always flag alone is enough, even with no match point config.
        if (matchPoints != null && matchPoints.isEnabled() || this.isAlwaysEnabled()) {
            if (logger.isInfoEnabled()) {
                logger.info(STRINGS[21]);
            }
            this.registerInterceptors(instrumentor);
            // This only installs classes when match points are enabled, so with only the always
            // flag set it does nothing.
            this.installConfiguredClasses();
            new JmsSnapshotRegistrar(transactionExecutor).register();
        } else if (logger.isInfoEnabled()) {
            logger.info(STRINGS[20]);
        }
        // Both class-set listeners are added on either branch, so later class-set changes still
        // register and retransform even when the block above was skipped.
        instrumentor.getClassSetRegistry().addListener(STRINGS[4], this);
        instrumentor.getClassSetRegistry().addListener(STRINGS[5], this);
    }

    private boolean isAlwaysEnabled() {
        // A null map, a missing value or any value other than "true" gives false. The null check
        // also covers start being called before init.
        return this.properties != null && Boolean.parseBoolean(this.properties.get(TransactionMonitorBase.ALWAYS_INSTRUMENT_PROPERTY));
    }

    /**
     * One-parameter signature of METHOD_NAME that takes the type at index 17. It is shared by most
     * of the listener rules.
     */
    private MethodSignature defaultMethodSpec() {
        return new MethodSignature(METHOD_NAME, new String[]{STRINGS[17]});
    }

    /**
     * Builds a new list on each call, and the second signature takes the type at index 18 as an
     * extra parameter.
     */
    private List<MethodSignature> transactionMethodSpecs() {
        ArrayList<MethodSignature> list = new ArrayList<MethodSignature>();
        list.add(new MethodSignature(FIRST_TRANSACTION_METHOD_NAME, new String[]{STRINGS[17]}));
        list.add(new MethodSignature(SECOND_TRANSACTION_METHOD_NAME, new String[]{STRINGS[17], STRINGS[18]}));
        return list;
    }

    /**
     * Uses the same method name as the default signature, with the type at index 19 as a second
     * parameter.
     */
    private MethodSignature extendedMethodSpec() {
        return new MethodSignature(METHOD_NAME, new String[]{STRINGS[17], STRINGS[19]});
    }

    private void installConfiguredClasses() {
        TransactionMatchPointConfig matchPoints = this.config.getMatchPointConfig();
        if (matchPoints != null && matchPoints.isEnabled()) {
            try {
                // Bindings are collected in one batch and committed together. An
                // InstrumentationException at any step skips the remaining entries and the commit,
                // and is only logged.
                this.batchInstrumentor.begin();
                // Each entry split from the property value gets its own method rule on the default
                // signature.
                for (String methodDescriptor : StringUtils.splitToList(this.properties.get(STRINGS[0]))) {
                    logger.info(STRINGS[2] + methodDescriptor + "");
                    MethodMatchRule locationPP = new MethodMatchRule(methodDescriptor, this.defaultMethodSpec());
                    InterceptorBinding insCfg = new InterceptorBinding(locationPP, JmsMessageListenerInterceptor.class);
                    this.batchInstrumentor.addBinding(insCfg);
                }
                this.batchInstrumentor.commit();
            }
            catch (InstrumentationException e) {
                e.log(logger, this.getClass().getSimpleName() + STRINGS[3]);
            }
        }
    }

    private void registerInterceptors(InstrumentationContext instrumentor) {
        // Each interceptor class is bound by name in the boot registry before the rules that refer
        // to it are registered.
        InterceptorClassRegistryBoot.bindClass(JmsMessageListenerInterceptor.class.getName(), JmsMessageListenerInterceptor.class);
        ClassMatchRule2 jmsTxPP = new ClassMatchRule2(STRINGS[11], this.defaultMethodSpec());
        // The exclusion filter narrows which classes this class rule applies to.
        jmsTxPP.addFilter(new InstrumentationExclusionFilter());
        InterceptorBinding insCfg = new InterceptorBinding(jmsTxPP, JmsMessageListenerInterceptor.class);
        // Ties this binding to the same property name that onClassSetChanged matches at index 4.
        // Index 5 is tied the same way for the completion binding below.
        insCfg.setDynamicPropertyName(STRINGS[4]);
        instrumentor.getInterceptorRegistry().register(insCfg);
        InterceptorClassRegistryBoot.bindClass(JmsCompletionListenerInterceptor.class.getName(), JmsCompletionListenerInterceptor.class);
        ClassMatchRule2 transactionPoints = new ClassMatchRule2(STRINGS[9], this.transactionMethodSpecs());
        insCfg = new InterceptorBinding(transactionPoints, JmsCompletionListenerInterceptor.class);
        insCfg.setDynamicPropertyName(STRINGS[5]);
        instrumentor.getInterceptorRegistry().register(insCfg);
        logger.info(STRINGS[13]);
        ClassMatchRule3 endPoints = new ClassMatchRule3(STRINGS[10], this.defaultMethodSpec());
        insCfg = new InterceptorBinding(endPoints, JmsMessageListenerInterceptor.class);
        instrumentor.getInterceptorRegistry().register(insCfg);
        logger.info(STRINGS[14]);
        // A method rule on a single named target, with no filter and no dynamic property name.
        MethodMatchRule bpDetect = new MethodMatchRule(STRINGS[8], this.defaultMethodSpec());
        insCfg = new InterceptorBinding(bpDetect, JmsMessageListenerInterceptor.class);
        instrumentor.getInterceptorRegistry().register(insCfg);
        // This rule uses the two-parameter extended signature instead of the default one.
        ClassMatchRule2 bpSplit = new ClassMatchRule2(STRINGS[12], this.extendedMethodSpec());
        insCfg = new InterceptorBinding(bpSplit, JmsMessageListenerInterceptor.class);
        instrumentor.getInterceptorRegistry().register(insCfg);
    }

    @Override
    public void onClassSetChanged(String configPropertyName, Set<String> configValues) {
        if (configPropertyName.equals(STRINGS[4])) {
            // Each class is registered and retransformed on its own, so a failed retransform is
            // logged and the loop moves on to the next class.
            for (String className : configValues) {
                logger.info(STRINGS[2] + className + "");
                MethodMatchRule locationPP = new MethodMatchRule(className, this.defaultMethodSpec());
                InterceptorBinding insCfg = new InterceptorBinding(locationPP, JmsMessageListenerInterceptor.class);
                this.instrumentor.getInterceptorRegistry().register(insCfg);
                try {
                    this.instrumentor.retransform(new String[]{className});
                }
                catch (InstrumentationException e) {
                    e.log(logger, this.getClass().getSimpleName() + STRINGS[6]);
                }
            }
        }
        if (configPropertyName.equals(STRINGS[5])) {
            for (String className : configValues) {
                logger.info(STRINGS[7] + className + "");
                // One method rule carries both transaction signatures for the class.
                MethodMatchRule transactionPoints = new MethodMatchRule(className, this.transactionMethodSpecs());
                InterceptorBinding insCfg = new InterceptorBinding(transactionPoints, JmsCompletionListenerInterceptor.class);
                this.instrumentor.getInterceptorRegistry().register(insCfg);
                try {
                    this.instrumentor.retransform(new String[]{className});
                }
                catch (InstrumentationException e) {
                    e.log(logger, this.getClass().getSimpleName() + STRINGS[6]);
                }
            }
        }
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newValue) {
        // Every change is logged, but only the property at index 0 triggers work.
        logger.info(STRINGS[16] + propertyName + STRINGS[15] + newValue + "");
        if (propertyName.equals(STRINGS[0])) {
            // The new value is stored first because installConfiguredClasses reads the class list
            // from this map.
            this.properties.put(propertyName, newValue);
            // Skips reinstrumentation while the agent is shutting down. The new value is still
            // stored.
            if (!AgentKernel.getInstance().isShuttingDown()) {
                this.installConfiguredClasses();
            }
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // One-character inputs are XORed with 0x55 before decode, and longer ones pass through
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    // XORs each character with a five-value rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 6 gives 6 % 5 = 1, so that character is XORed with 126.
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
