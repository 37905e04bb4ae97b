package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.config.Subscribe;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener2;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncCustomExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomRuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TrackedObjectHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.LocalPojoEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class TransactionMonitorConfigurator implements ServicePropertyListener, ConfigChangeListener2
{
    private static final String RESOURCE_SUFFIX = decodeString(decodeChars(""));
    private static final String ASYNC_FRAMEWORKS_KEY = decodeString(decodeChars(""));
    private static final String CONFIG_FILE_NAME = decodeString(decodeChars(""));
    private static final String RESOURCE_PREFIX = decodeString(decodeChars(""));
    private static final String[] MESSAGES = new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    private static final Logger LOGGER;
    private final InstrumentationContext bciEngine;
    private final String agentConfigFile;
    private final String baseConfigFile;
    private InstrumentationSession fileRules;
    private InstrumentationSession asyncRules;
    private String asyncFrameworks;
    
    static {
        LOGGER = Logger.getLogger(decodeString(decodeChars("")));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerInProcessCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerEntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerMultiExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionMonitorInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoActivityInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionDetectionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LocalPojoEntryPoint());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityLoopInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoEntryPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MultithreadedStartInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MultithreadedEndInterceptor());
    }
    
    public TransactionMonitorConfigurator(final InstrumentationContext bciEngine, final ServiceContext context) {
        this.bciEngine = bciEngine;
        this.agentConfigFile = String.valueOf(context.getKernel().getInstallDir()) + File.separator + TransactionMonitorConfigurator.MESSAGES[7] + File.separator + TransactionMonitorConfigurator.CONFIG_FILE_NAME;
        this.baseConfigFile = String.valueOf(AgentEntryPoint.getBaseInstallDirectory()) + File.separator + TransactionMonitorConfigurator.MESSAGES[7] + File.separator + TransactionMonitorConfigurator.CONFIG_FILE_NAME;
        this.asyncFrameworks = null;
        if (TransactionMonitorConfigurator.LOGGER.isTraceEnabled()) {
            TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[9] + this.agentConfigFile);
            TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[8] + this.baseConfigFile);
        }
        context.getKernel().getConfigManager().registerConfigFileChange(this.agentConfigFile, this);
        context.getKernel().getConfigManager().registerConfigFileChange(this.baseConfigFile, this);
    }
    
    public void start() {
        TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[29]);
        this.fileRules = new InstrumentationSession(TransactionMonitorConfigurator.LOGGER, this.bciEngine);
        this.asyncRules = new InstrumentationSession(TransactionMonitorConfigurator.LOGGER, this.bciEngine);
        this.applyAll();
    }
    
    public void configure(final ConfigData configuration, final IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
        this.asyncFrameworks = configuration.getProperties().get(TransactionMonitorConfigurator.ASYNC_FRAMEWORKS_KEY);
        TransactionMonitorConfigurator.LOGGER.debug(TransactionMonitorConfigurator.MESSAGES[28] + this.asyncFrameworks);
    }
    
    public void stop() {
        this.clearFileRules();
        this.clearAsyncRules();
    }
    
    private void clearFileRules() {
        if (TransactionMonitorConfigurator.LOGGER.isTraceEnabled()) {
            TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[17]);
        }
        try {
            this.fileRules.begin();
            this.fileRules.commit();
        }
        catch (InstrumentationException e) {
            e.log(TransactionMonitorConfigurator.LOGGER, this.getClass().getSimpleName() + TransactionMonitorConfigurator.MESSAGES[18]);
        }
    }
    
    private void clearAsyncRules() {
        try {
            this.asyncRules.begin();
            this.asyncRules.commit();
        }
        catch (InstrumentationException e) {
            e.log(TransactionMonitorConfigurator.LOGGER, this.getClass().getSimpleName() + TransactionMonitorConfigurator.MESSAGES[4]);
        }
    }
    
    @Override
    public void configFileChanged(final String s, final long n, final long n2) {
        this.clearFileRules();
        this.loadFileRules(this.fileRules);
    }
    
    @Override
    public void configFileDeleted(final String s) {
        this.clearFileRules();
    }
    
    @Subscribe(description = "Comma-separated list of async frameworks to enable", name = "enable-async-correlation-for", defaultValue = "")
    public void setAsyncFrameworks(final String asyncFrameworks) {
        boolean changed = false;
        compare: {
            if (StringUtils.isEmpty(asyncFrameworks)) {
                if (StringUtils.isEmpty(this.asyncFrameworks)) {
                    break compare;
                }
                this.asyncFrameworks = null;
                changed = true;
                if (AgentFlags.MODE == 0) {
                    break compare;
                }
            }
            if (StringUtils.isEmpty(this.asyncFrameworks) || !asyncFrameworks.equals(this.asyncFrameworks)) {
                this.asyncFrameworks = asyncFrameworks;
                changed = true;
            }
        }
        if (changed) {
            this.clearAsyncRules();
            this.loadAsyncRules(this.asyncRules, this.asyncFrameworks);
            if (!AgentContext.getInstance().isInitialized()) {
                this.scheduleRuleReload();
            }
        }
    }
    
    private void scheduleRuleReload() {
        TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[0]);
        AgentConfiguration.getScheduler().schedule(new DeferredConfigTask(this), 0L, AgentTimeUnit.SECONDS);
    }
    
    public void servicePropertyChanged(final String service, final String propertyName, final String value) {
        TransactionMonitorConfigurator.LOGGER.debug(TransactionMonitorConfigurator.MESSAGES[11] + propertyName + TransactionMonitorConfigurator.MESSAGES[10] + value);
        boolean changed = false;
        compare: {
            if (propertyName.equals(TransactionMonitorConfigurator.ASYNC_FRAMEWORKS_KEY)) {
                if (StringUtils.isEmpty(value)) {
                    if (StringUtils.isEmpty(this.asyncFrameworks)) {
                        break compare;
                    }
                    this.asyncFrameworks = null;
                    changed = true;
                    if (AgentFlags.MODE == 0) {
                        break compare;
                    }
                }
                if (StringUtils.isEmpty(this.asyncFrameworks) || !value.equals(this.asyncFrameworks)) {
                    this.asyncFrameworks = value;
                    changed = true;
                }
            }
        }
        if (changed) {
            this.clearAsyncRules();
            this.loadAsyncRules(this.asyncRules, this.asyncFrameworks);
        }
    }
    
    public void reload() {
        TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[19]);
        this.applyRules(true);
    }
    
    private void applyAll() {
        TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[6]);
        this.applyRules(true);
    }
    
    private void applyRules(final boolean force) {
        final boolean initialized = AgentContext.getInstance().isInitialized();
        if (TransactionMonitorConfigurator.LOGGER.isTraceEnabled()) {
            TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[14] + force + TransactionMonitorConfigurator.MESSAGES[16] + initialized);
        }
        if (force || !initialized) {
            TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[15]);
            this.loadFileRules(this.fileRules);
            this.loadAsyncRules(this.asyncRules, this.asyncFrameworks);
        }
    }
    
    void loadFileRules(final InstrumentationSession batch) {
        TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[5]);
        this.readConfigFiles(batch);
    }
    
    public void loadAsyncRules(final InstrumentationSession batch, final String str) {
        final int mode = AgentFlags.MODE;
        try {
            batch.begin();
            TransactionMonitorConfigurator.LOGGER.debug(TransactionMonitorConfigurator.MESSAGES[24] + str);
            if (!StringUtils.isEmpty(str)) {
                final String[] frameworks;
                final int length = (frameworks = StringUtils.split(str)).length;
                int index = 0;
                while (index < length) {
                    final String framework = frameworks[index];
                    // Each framework's rules are read from a classpath resource named after it
                    final InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(TransactionMonitorConfigurator.RESOURCE_PREFIX + framework + TransactionMonitorConfigurator.RESOURCE_SUFFIX);
                    loaded: {
                        if (resourceAsStream != null) {
                            this.applyConfigurationSet(ConfigFileReader.read(resourceAsStream, framework), batch);
                            TransactionMonitorConfigurator.LOGGER.debug(TransactionMonitorConfigurator.MESSAGES[26] + framework);
                            if (mode == 0) {
                                break loaded;
                            }
                        }
                        TransactionMonitorConfigurator.LOGGER.error(TransactionMonitorConfigurator.MESSAGES[23] + framework + TransactionMonitorConfigurator.MESSAGES[25]);
                    }
                    ++index;
                    if (mode != 0) {
                        break;
                    }
                }
            }
            batch.commit();
        }
        catch (InstrumentationException e) {
            e.log(TransactionMonitorConfigurator.LOGGER, this.getClass().getSimpleName() + TransactionMonitorConfigurator.MESSAGES[27]);
        }
    }
    
    private void readConfigFiles(final InstrumentationSession batch) {
        try {
            batch.begin();
            try {
                // The agent's own config file wins; the base install's file is the fallback
                ConfigurationSet configurationSet = null;
                if (new File(this.agentConfigFile).exists()) {
                    if (TransactionMonitorConfigurator.LOGGER.isTraceEnabled()) {
                        TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[3]);
                    }
                    final ConfigurationSet agentSet = ConfigFileReader.read(this.agentConfigFile);
                    if (!agentSet.isEmpty()) {
                        configurationSet = agentSet;
                    }
                }
                if (configurationSet == null && new File(this.baseConfigFile).exists()) {
                    if (TransactionMonitorConfigurator.LOGGER.isTraceEnabled()) {
                        TransactionMonitorConfigurator.LOGGER.trace(TransactionMonitorConfigurator.MESSAGES[1]);
                    }
                    configurationSet = ConfigFileReader.read(this.baseConfigFile);
                    if (configurationSet.isEmpty()) {
                        configurationSet = null;
                    }
                }
                if (configurationSet != null) {
                    this.applyConfigurationSet(configurationSet, batch);
                }
            }
            finally {
                batch.commit();
            }
        }
        catch (InstrumentationException e) {
            e.log(TransactionMonitorConfigurator.LOGGER, this.getClass().getSimpleName() + TransactionMonitorConfigurator.MESSAGES[2]);
        }
    }
    
    private void applyConfigurationSet(final ConfigurationSet set, final InstrumentationSession batch) {
        final int mode = AgentFlags.MODE;
        if (null != set) {
            final ActivityProducerConsumerConfiguration[] configurations = set.getConfigurations();
            if (null != configurations) {
                int n = 0;
                while (n < configurations.length) {
                    if (configurations[n].isActivityProducer()) {
                        this.addProducerRules(configurations[n], set.getNamingRules(), set.getRuleSet(), batch);
                        if (mode != 0) {
                            this.addConsumerRules(configurations[n], set.getNamingRules(), set.getRuleSet(), batch);
                        }
                    }
                    else {
                        this.addConsumerRules(configurations[n], set.getNamingRules(), set.getRuleSet(), batch);
                    }
                    ++n;
                    if (mode != 0) {
                        break;
                    }
                }
            }
        }
    }
    
    private void addProducerRules(final ActivityProducerConsumerConfiguration activityProducerConsumerConfiguration, final CustomActivityNamingRule[] array, final CustomRuleSet ruleSet, final InstrumentationSession batch) {
        final int mode = AgentFlags.MODE;
        if (activityProducerConsumerConfiguration.isInProcess()) {
            final MatchCriteria2 matcher = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
            final ExitCallConfig config = RuleFactory.createInProcessProducerConfig(activityProducerConsumerConfiguration, array);
            final InterceptorBinding binding = new InterceptorBinding(matcher, ActivityProducerInProcessCorrelationInterceptor.class);
            binding.setConfig(config);
            batch.addBinding(binding);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding);
            if (mode == 0) {
                return;
            }
        }
        if (activityProducerConsumerConfiguration.isSplitExit()) {
            final MatchCriteria2 matcher2 = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
            final ExitCallConfig config2 = RuleFactory.createSplitExitConfig(activityProducerConsumerConfiguration);
            final InterceptorBinding binding2 = new InterceptorBinding(matcher2, ActivityProducerMultiExitInterceptor.class);
            binding2.setConfig(config2);
            batch.addBinding(binding2);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding2);
            if (mode == 0) {
                return;
            }
        }
        if (activityProducerConsumerConfiguration.getExitPointDefinition() != null) {
            final CustomExitPointDefinition exitPointDefinition = activityProducerConsumerConfiguration.getExitPointDefinition();
            ExitPointManager.addExitPoint(exitPointDefinition);
            final TrackedObjectHandler exitPointInfo = new TrackedObjectHandler(exitPointDefinition.getId(), exitPointDefinition.getType());
            final String name = activityProducerConsumerConfiguration.isAsync() ? AsyncCustomExitInterceptor.class.getName() : CustomExitPointInterceptor.class.getName();
            final ClassInterceptionRule classRule = ClassInterceptionRule.create(activityProducerConsumerConfiguration.getInstrumentationConfig(), name);
            classRule.setConfig(exitPointInfo);
            batch.addBinding(classRule);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[22] + classRule);
            final ExitCallConfig exitConfig = RuleFactory.createExitPointProducerConfig(activityProducerConsumerConfiguration, array);
            POJOMethodDefinition pojoMethodDefinition = activityProducerConsumerConfiguration.getInstrumentationConfig();
            exitConfig.setValidatorConfig(activityProducerConsumerConfiguration.getInstrumentationPointValidatorConfig());
            // A correlation instrumentation point, when configured, replaces the producer's own
            if (null != activityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationConfig()) {
                pojoMethodDefinition = activityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationConfig();
                exitConfig.setValidatorConfig(activityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationPointValidatorConfig());
            }
            final MatchCriteria2 matcher3 = this.createMatcher(pojoMethodDefinition, ruleSet);
            final InterceptorBinding binding3 = new InterceptorBinding(matcher3, ActivityProducerEntryInterceptor.class);
            binding3.setConfig(exitConfig);
            batch.addBinding(binding3);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[21] + binding3);
            if (mode == 0) {
                return;
            }
        }
        final ExitCallConfig producerConfig = RuleFactory.createProducerConfig(activityProducerConsumerConfiguration, array);
        final MatchCriteria2 matcher4 = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
        final InterceptorBinding binding4 = new InterceptorBinding(matcher4, ActivityProducerEntryInterceptor.class);
        binding4.setConfig(producerConfig);
        batch.addBinding(binding4);
        TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding4);
    }
    
    private void addConsumerRules(final ActivityProducerConsumerConfiguration activityProducerConsumerConfiguration, final CustomActivityNamingRule[] array, final CustomRuleSet ruleSet, final InstrumentationSession batch) {
        final int mode = AgentFlags.MODE;
        if (activityProducerConsumerConfiguration.isActivityProcessedInLoop()) {
            final ExitCallConfig loopConfig = RuleFactory.createLoopConsumerConfig(activityProducerConsumerConfiguration, array);
            final MatchCriteria2 matcher = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
            final InterceptorBinding binding = new InterceptorBinding(matcher, ActivityLoopInterceptor.class);
            binding.setConfig(loopConfig);
            batch.addBinding(binding);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding);
            if (mode == 0) {
                return;
            }
        }
        if (activityProducerConsumerConfiguration.isInProcess()) {
            final ExitCallConfig inProcessConfig = RuleFactory.createInProcessConsumerConfig(activityProducerConsumerConfiguration, array);
            final MatchCriteria2 matcher2 = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
            final InterceptorBinding binding2 = new InterceptorBinding(matcher2, TransactionMonitorInterceptor.class);
            binding2.setConfig(inProcessConfig);
            batch.addBinding(binding2);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding2);
            if (mode == 0) {
                return;
            }
        }
        if (activityProducerConsumerConfiguration.isActivityDemarcator()) {
            final ExitCallConfig demarcatorConfig = RuleFactory.createDemarcatorConfig(activityProducerConsumerConfiguration, array);
            final MatchCriteria2 matcher3 = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
            final InterceptorBinding binding3 = new InterceptorBinding(matcher3, PojoActivityInterceptor.class);
            binding3.setConfig(demarcatorConfig);
            batch.addBinding(binding3);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding3);
            final ExitCallConfig correlationConfig = RuleFactory.createDemarcatorCorrelationConfig(activityProducerConsumerConfiguration, array);
            final MatchCriteria2 matcher4 = this.createMatcher(activityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationConfig(), ruleSet);
            final InterceptorBinding binding4 = new InterceptorBinding(matcher4, TransactionDetectionInterceptor.class);
            binding4.setConfig(correlationConfig);
            batch.addBinding(binding4);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding4);
            if (mode == 0) {
                return;
            }
        }
        if (activityProducerConsumerConfiguration.isPojoEntry()) {
            final ExitCallConfig exitCallConfig = new ExitCallConfig();
            final MatchCriteria2 matcher5 = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
            final InterceptorBinding binding5 = new InterceptorBinding(matcher5, PojoEntryPointInterceptor.class);
            binding5.setConfig(exitCallConfig);
            batch.addBinding(binding5);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding5);
            final ExitCallConfig consumerConfig = RuleFactory.createPojoEntryConsumerConfig(exitCallConfig, activityProducerConsumerConfiguration, array);
            final MatchCriteria2 matcher6 = this.createMatcher(activityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationConfig(), ruleSet);
            final InterceptorBinding binding6 = new InterceptorBinding(matcher6, TransactionMonitorInterceptor.class);
            binding6.setConfig(consumerConfig);
            batch.addBinding(binding6);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding6);
            if (mode == 0) {
                return;
            }
        }
        if (activityProducerConsumerConfiguration.isStartMultithreadedTransaction()) {
            final ExitCallConfig startConfig = RuleFactory.createMultithreadedConfig(activityProducerConsumerConfiguration, array);
            final MatchCriteria2 matcher7 = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
            final InterceptorBinding binding7 = new InterceptorBinding(matcher7, MultithreadedStartInterceptor.class);
            binding7.setConfig(startConfig);
            batch.addBinding(binding7);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding7);
            if (mode == 0) {
                return;
            }
        }
        if (activityProducerConsumerConfiguration.isEndMultithreadedTransaction()) {
            final ExitCallConfig endConfig = RuleFactory.createMultithreadedConfig(activityProducerConsumerConfiguration, array);
            final MatchCriteria2 matcher8 = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
            final InterceptorBinding binding8 = new InterceptorBinding(matcher8, MultithreadedEndInterceptor.class);
            binding8.setConfig(endConfig);
            batch.addBinding(binding8);
            TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding8);
            if (mode == 0) {
                return;
            }
        }
        final ExitCallConfig defaultConfig = RuleFactory.createConsumerConfig(activityProducerConsumerConfiguration, array);
        final MatchCriteria2 matcher9 = this.createMatcher(activityProducerConsumerConfiguration.getInstrumentationConfig(), ruleSet);
        final InterceptorBinding binding9 = new InterceptorBinding(matcher9, TransactionMonitorInterceptor.class);
        binding9.setConfig(defaultConfig);
        batch.addBinding(binding9);
        TransactionMonitorConfigurator.LOGGER.info(TransactionMonitorConfigurator.MESSAGES[20] + binding9);
    }
    
    private MatchCriteria2 createMatcher(final POJOMethodDefinition pojoMethodDefinition, final CustomRuleSet ruleSet) {
        String methodName = pojoMethodDefinition.getMethodName();
        if (TransactionMonitorConfigurator.MESSAGES[13].equals(methodName)) {
            methodName = TransactionMonitorConfigurator.MESSAGES[12];
        }
        List asList = null;
        if (pojoMethodDefinition.getMethodParameterTypes() != null) {
            asList = Arrays.asList(pojoMethodDefinition.getMethodParameterTypes());
        }
        final MatchCriteria2 matcher = MatchCriteriaFactory.create(pojoMethodDefinition.getMatchType(), pojoMethodDefinition.getClassName(), methodName, asList, pojoMethodDefinition.isMatchNoArgsOnly(), null, TransactionMonitorConfigurator.LOGGER);
        if (null != matcher) {
            matcher.setParent(ruleSet);
            if (pojoMethodDefinition.getMatchType() == POJOMatchType.MATCHES_CLASS) {
                matcher.addClassMatchListener(new ClassMatchListener(this));
            }
        }
        return matcher;
    }
    
    static InstrumentationContext getBciEngine(final TransactionMonitorConfigurator transactionMonitorConfigurator) {
        return transactionMonitorConfigurator.bciEngine;
    }
    
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int first = 0;
            array[first] ^= 'l';
        }
        return charArray;
    }
    
    private static String decodeString(final char[] array) {
        int count;
        char current;
        char key;
        char mask;
        char decoded;
        for (int i = 0, length = count = array.length; count > i; ++i) {
            current = array[i];
            switch (i % 5) {
                case 0: {
                    key = '\u0012';
                    break;
                }
                case 1: {
                    key = '\u000f';
                    break;
                }
                case 2: {
                    key = 'N';
                    break;
                }
                case 3: {
                    key = '!';
                    break;
                }
                default: {
                    key = '\u006c';
                    break;
                }
            }
            mask = key;
            decoded = (char)(current ^ mask);
            array[i] = decoded;
            length = count;
        }
        return new String(array).intern();
    }
}
