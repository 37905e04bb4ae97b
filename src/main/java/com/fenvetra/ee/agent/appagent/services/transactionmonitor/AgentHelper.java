package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.MonitorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciException;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineDriver;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ConfiguredMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PrimaryModeDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StandardModeDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcConnectionCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcDriverRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcMetadataCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcStatementCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesInstrumentation;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.util.List;

class AgentHelper {

    // Fields
    private BciSession session;
    private BciSession trackingSession;
    final TransactionMonitorService3 configHolder;

    // Initialization
    AgentHelper(TransactionMonitorService3 configHolder) {
        this.configHolder = configHolder;
    }

    static void resolveConfigFilePath(TransactionMonitorService3 configHolder) {
        configHolder.configFilePath = configHolder.serviceContext.getConfigDirectory() + File.separator + strings[1] +

                File.separator + (String) configHolder.configuration.getProperties().get(strings[0]);
        if (!new File(configHolder.configFilePath).exists()) {
            configHolder.configFilePath = AgentEntryPoint.getBaseInstallDirectory() + File.separator + strings[1] +

                    File.separator + (String) configHolder.configuration.getProperties().get(strings[0]);
        }
    }

    static String getConfigPath(TransactionMonitorService3 configHolder) {
        return configHolder.serviceContext.getBaseDirectory() + File.separator + strings[1] +

                File.separator + configHolder.serviceContext.getNodeDirectoryName() + File.separator + (String) configHolder.configuration.getProperties().get(strings[0]);
    }

    @Deprecated
    static void switchMonitor(TransactionMonitorService3 configHolder, boolean isPrimaryMode) {
        if (isPrimaryMode == TransactionMonitorService3.primaryModeEnabled) {
            return;
        }
        try {
            int currentBTCount = TransactionMonitorService3.demarcator.getCurrentBTCount();
            int completedBTCount = TransactionMonitorService3.demarcator.getCompletedBTCount();
            TransactionDefinitionSet btSet = TransactionMonitorService3.activeConfigurator.getTransactionDefinitions();
            TransactionMonitorService3.activeConfigurator.shutdown();
            TransactionMonitorService3.demarcator.stop();
            TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
            if (isPrimaryMode) {
                TransactionMonitorService3.demarcator = new PrimaryModeDemarcator(configHolder.serviceContext.getServiceComponent()
                        .getConfigManager(), configHolder.serviceContext.getAgentProperties(), currentBTCount, completedBTCount, transactionMonitor);
                TransactionDataEntry transactionDataEntry = new PrimaryModeConfigurator();
                transactionDataEntry.initialize(btSet, configHolder.bciEngine);
                TransactionMonitorService3.activeConfigurator = transactionDataEntry;
                TransactionMonitorService3.primaryModeEnabled = true;
                TransactionMonitorService3.logger.info(strings[2]);
                if (AgentFlags.controlFlowFlag == 0) {
                    return;
                }
            }
            TransactionMonitorService3.demarcator = new StandardModeDemarcator(configHolder.serviceContext.getServiceComponent()
                    .getConfigManager(), configHolder.serviceContext.getAgentProperties(), configHolder.bciEngine, currentBTCount, completedBTCount, transactionMonitor);
            TransactionDataEntry transactionDataEntry = new StandardModeConfigurator();
            transactionDataEntry.initialize(btSet, configHolder.bciEngine);
            TransactionMonitorService3.activeConfigurator = transactionDataEntry;
            TransactionMonitorService3.primaryModeEnabled = false;
            TransactionMonitorService3.logger.info(strings[3]);
        } catch (Throwable t) {
            if (TransactionMonitorService3.logger.isDebugEnabled()) {
                TransactionMonitorService3.logger.error(strings[4], t);
            }
        }
    }

    void initBciSessions(BciEngineDriver bciDriver) {
        this.session = new BciSession(TransactionMonitorService3.logger, bciDriver);
        this.trackingSession = new BciSession(TransactionMonitorService3.logger, bciDriver, true);
    }

    static void initEntryPoints(InterceptorSpec[] interceptors, ClassMatcherSpec[] classMatchers,
                                ActiveRequestMap<String, ClassMatcherSpec> transformerMap, TransactionMonitor transactionMonitor) {
        MonitorRegistry.getImplementation().initializeMonitor(interceptors, classMatchers, transformerMap, transactionMonitor);
    }

    void initResourceMonitor() {
        new com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io.IoResourceInstrumentation(configHolder.bciEngine).install();
    }

	 public void onConfigChanged(com.fenvetra.ee.agent.appagent.kernel.spi.data.TransactionDetectionConfig transactionDetectionConfig)
	 {
        applyConfigChange(transactionDetectionConfig);
	 }

	void startMonitoring() {
        new CoreInstrumentation(this.configHolder.bciEngine).install();
        applyConfigChange(this.configHolder.configuration.getTransactionDetectionConfig());
        bindInterceptors();
        if (configHolder.isEnabledProperty()) {
            TransactionMonitorService3.transactionMonitor.getServices().start();
        }
    }

	private void applyConfigChange(com.fenvetra.ee.agent.appagent.kernel.spi.data.TransactionDetectionConfig transactionDetectionConfig)
	  {
	    try
	    {
	      this.trackingSession.begin();

	      this.trackingSession.commit();

	      this.trackingSession.begin();
	      WebServicesInstrumentation.installInterceptors(transactionDetectionConfig, this.trackingSession);
	      DetectionConfigInstrumenter.instrument(transactionDetectionConfig, this.trackingSession);
	      this.trackingSession.commit();
	    }
	    catch (BciException e) {
	      e.report(null, getClass().getSimpleName() + strings[10]);
	    }
	  }

	void bindInterceptors() {
        boolean altFlow = AgentFlags.controlFlowFlag != 0;
        if (AgentRuntime.getInstance().isDebugPointEnabled()) {
            InterceptorClassRegistryBoot.bindClass(ConfiguredMethodInterceptor.class.getName(), ConfiguredMethodInterceptor.class);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new DebugPointInterceptor());
        }
        try {
            this.session.begin();
            List<String> separatorList = (List<String>) (List) StringUtils.splitToList((String) configHolder.configuration
                    .getProperties().get(strings[8]));
            for (String separatorString : separatorList) {
                int delimIndex = separatorString.indexOf("");
                if (delimIndex == -1) {
                    TransactionMonitorService3.logger.error(strings[9] + separatorString
                            + strings[6]);
                    if (!altFlow) {
                        continue;
                    }
                }
                String classPrefix = separatorString.substring(0,
                        delimIndex);
                String methodPrefix = separatorString
                        .substring(delimIndex + 1);
                ClassMethodMatch classMatchCriteria = new ClassMethodMatch(
                        classPrefix, new StringMatch(
                        StringMatchType.EQUALS, methodPrefix));
                InterceptionRule basicInterceptor = new InterceptionRule(classMatchCriteria, ConfiguredMethodInterceptor.class);
                this.session.addInterceptor(basicInterceptor);
                TransactionMonitorService3.logger.info(strings[7] + classPrefix
                        + "" + methodPrefix + "");
                if (altFlow) {
                    break;
                }
            }
            this.session.commit();
        } catch (BciException e) {
            e.report(null, getClass().getSimpleName() + strings[5]);
        }
    }

    static void resetAll() {
        ReflectionUtil.clearCache();
        BackendRegistry.reset();
        ExitPointRegistry.reset();
        JdbcConnectionCache.getInstance().clear();
        JdbcStatementCache.getInstance().clear();
        JdbcDriverRegistry.reset();
        JdbcMetadataCache.clear();
        TransactionMonitorService3.getTransactionMonitor().getExitCallRegistry().clear();
    }

    private static final String[] strings;
    // Decodes the XOR-masked string table
    static {
        String[] obfstrings = new String[11];
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[0] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[1] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[2] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[3] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[4] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[5] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[6] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[7] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[8] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[9] = new String(chars).intern();
        }
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    chars[bufOffset] = (char) (chars[bufOffset] ^ ((bufOffset % 5 == 0) ? 0x15 : ((bufOffset % 5 == 1) ? 0x32 : ((bufOffset % 5 == 2) ? 0x7c : ((bufOffset % 5 == 3) ? 0x4c : 0x60)))));
                    bufOffset++;
                }
            }            obfstrings[10] = new String(chars).intern();
        }
        strings = obfstrings;
    }
}
