/*
 * Connects the transaction monitor service to the bytecode instrumentation engine and keeps the
 * service's shared state current. The static helpers resolve the service's config file path, swap
 * its demarcator and configurator between primary and discovery modes, hand entry and exit
 * handlers to the loaded implementation, and clear shared JDBC and exit-point caches. An instance
 * holds two instrumentation sessions that setBciEngine creates. activate then applies the service
 * config through the tracking session, binds debug-point interceptors through the other session,
 * and starts the monitor's services when the service is enabled. Log text and property keys come
 * from the strings table that the static initializer builds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DefaultMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorAdapter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ConnectionClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.FlushCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceInterceptorInstaller;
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
    private InstrumentationSession session;
    /**
     * Used only by applyConfigChange; the other session is used only by refresh. Both stay null
     * until setBciEngine runs, so setBciEngine must come before activate or onConfigDataChanged.
     */
    private InstrumentationSession trackingSession;
    /**
     * The service whose configuration, context and hook registry every instance method reads.
     */
    final TransactionMonitorService3 configHolder;

    // Initialization
    AgentHelper(TransactionMonitorService3 configHolder) {
        this.configHolder = configHolder;
    }

    /**
     * Sets configHolder.configFilePath to the config directory, the subdirectory in strings[1],
     * and the file name from the property keyed by strings[0]. If no file exists at that path, it
     * builds the same relative path under the agent's base install directory instead, without
     * checking that one.
     */
    static void initialize(TransactionMonitorService3 configHolder) {
        configHolder.configFilePath = configHolder.serviceContext.getConfigDirectory() + File.separator + strings[1] +

                File.separator + configHolder.configuration.getProperties().get(strings[0]);
        if (!new File(configHolder.configFilePath).exists()) {
            configHolder.configFilePath = AgentEntryPoint.getBaseInstallDirectory() + File.separator + strings[1] +

                    File.separator + configHolder.configuration.getProperties().get(strings[0]);
        }
    }

    /**
     * Builds a per-node path: base directory, the strings[1] subdirectory, the node directory
     * name, then the same property-named file. It neither reads nor sets configFilePath.
     */
    static String getConfigFilePath(TransactionMonitorService3 configHolder) {
        return configHolder.serviceContext.getBaseDirectory() + File.separator + strings[1] +

                File.separator + configHolder.serviceContext.getNodeDirectoryName() + File.separator + configHolder.configuration.getProperties().get(strings[0]);
    }

    @Deprecated
    static void setAgentEnabled(TransactionMonitorService3 configHolder, boolean isPrimaryMode) {
        // Asking for the mode already active changes nothing, so demarcator and configurator are
        // rebuilt only on a real switch.
        if (isPrimaryMode == TransactionMonitorService3.primaryModeEnabled) {
            return;
        }
        try {
            // The active and completed counts are read from the old demarcator before shutdown so
            // the replacement starts from them rather than from zero.
            int currentBTCount = TransactionMonitorService3.demarcator.getActiveCount();
            int completedBTCount = TransactionMonitorService3.demarcator.getCompletedCount();
            TransactionDefinitionSet btSet = TransactionMonitorService3.activeConfigurator.getTransactionConfig();
            // The old configurator is reset and the old demarcator shut down only after btSet has
            // been taken from them; the new configurator is initialised with that same transaction
            // config.
            TransactionMonitorService3.activeConfigurator.reset();
            TransactionMonitorService3.demarcator.shutdown();
            TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
            if (isPrimaryMode) {
                // Primary mode pairs a TransactionMonitorAdapter demarcator with a
                // CallArgumentCapture configurator, and the hook registry is pointed at the new
                // demarcator so hooks report to it.
                TransactionMonitorService3.demarcator = new TransactionMonitorAdapter(configHolder.serviceContext.getKernel()
                        .getConfigManager(), configHolder.serviceContext.getEnvironmentInfo(), currentBTCount, completedBTCount, transactionMonitor);
                configHolder.hookRegistry.setDemarcator(TransactionMonitorService3.demarcator);
                TransactionDataEntry transactionDataEntry = new CallArgumentCapture();
                transactionDataEntry.initWithConfig(btSet, configHolder.bciEngine);
                TransactionMonitorService3.activeConfigurator = transactionDataEntry;
                TransactionMonitorService3.primaryModeEnabled = true;
                TransactionMonitorService3.logger.info(strings[2]);
                // With controlFlowFlag at zero, the method ends here once primary mode is
                // installed.
                if (AgentFlags.controlFlowFlag == 0) {
                    return;
                }
            }
            // The non-primary setup pairs a DefaultMonitor demarcator, which also receives the BCI
            // engine, with a TransactionDiscoveryService configurator, and clears
            // primaryModeEnabled.
            TransactionMonitorService3.demarcator = new DefaultMonitor(configHolder.serviceContext.getKernel()
                    .getConfigManager(), configHolder.serviceContext.getEnvironmentInfo(), configHolder.bciEngine, currentBTCount, completedBTCount, transactionMonitor);
            configHolder.hookRegistry.setDemarcator(TransactionMonitorService3.demarcator);
            TransactionDataEntry transactionDataEntry = new TransactionDiscoveryService();
            transactionDataEntry.initWithConfig(btSet, configHolder.bciEngine);
            TransactionMonitorService3.activeConfigurator = transactionDataEntry;
            TransactionMonitorService3.primaryModeEnabled = false;
            TransactionMonitorService3.logger.info(strings[3]);
        } catch (Throwable t) {
            // Any failure, including errors, is swallowed and logged only when debug logging is
            // on. A failure part way through can leave the old demarcator already shut down.
            if (TransactionMonitorService3.logger.isDebugEnabled()) {
                TransactionMonitorService3.logger.error(strings[4], t);
            }
        }
    }

    void setBciEngine(IBciEngine bciDriver) {
        // Both sessions wrap the same engine and logger; the tracking session is built with the
        // extra true argument.
        this.session = new InstrumentationSession(TransactionMonitorService3.logger, bciDriver);
        this.trackingSession = new InstrumentationSession(TransactionMonitorService3.logger, bciDriver, true);
    }

    static void registerHandlers(EntryPointHandler[] interceptors, ExitPointDiscoverer[] classMatchers,
                                ActiveRequestMap<String, ExitPointDiscoverer> transformerMap, TransactionMonitor transactionMonitor) {
        // Passes the arrays, map and monitor straight to whichever agent implementation
        // AgentImplementationLoader returns.
        AgentImplementationLoader.getImplementation().registerTransactionPoints(interceptors, classMatchers, transformerMap, transactionMonitor);
    }

    void start() {
        // The first commit starts resource.io.IoResourceInstrumentation here; no file holds or describes it (README).
    }

	 public void onConfigDataChanged(ConfigChangeEvent transactionDetectionConfig)
	 {
        // Every config change re-runs the full web-service and detection instrumentation pass on
        // the tracking session.
        applyConfigChange(transactionDetectionConfig);
	 }

	/**
	 * The order is service-config instrumentation, then debug-point bindings, then starting the
	 * monitor's services, and the last step happens only when the service is enabled.
	 */
	void activate() {
        applyConfigChange(this.configHolder.configuration.getServiceConfig());
        refresh();
        if (configHolder.isEnabledProperty()) {
            TransactionMonitorService3.transactionMonitor.getServices().start();
        }
    }

	private void applyConfigChange(ConfigChangeEvent transactionDetectionConfig)
	  {
	    try
	    {
	      // An empty begin/commit pair runs on the tracking session before the real pass.
	      this.trackingSession.begin();

	      this.trackingSession.commit();

	      // Web-service interceptors and detection-config instrumentation share one session, so
	      // both are committed together. If either throws InstrumentationException, the commit is
	      // skipped and the exception is logged with the class name and the strings[10] suffix.
	      this.trackingSession.begin();
	      WebServiceInterceptorInstaller.installInterceptors(transactionDetectionConfig, this.trackingSession);
	      DetectionConfigInstrumenter.instrument(transactionDetectionConfig, this.trackingSession);
	      this.trackingSession.commit();
	    }
	    catch (InstrumentationException e) {
	      e.log(TransactionMonitorService3.logger, getClass().getSimpleName() + strings[10]);
	    }
	  }

	/**
	 * altFlow is read once from AgentFlags.controlFlowFlag; when it is nonzero, at most one
	 * configured entry is bound.
	 */
	void refresh() {
        boolean altFlow = AgentFlags.controlFlowFlag != 0;
        // The DebugPointInterceptor is registered both by class name and as a fast-interceptor
        // instance before any binding refers to it, and only when AgentContext has debug points
        // enabled.
        if (AgentContext.getInstance().isDebugPointEnabled()) {
            InterceptorClassRegistryBoot.bindClass(DebugPointInterceptor.class.getName(), DebugPointInterceptor.class);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new DebugPointInterceptor());
        }
        try {
            this.session.begin();
            // The property keyed by strings[8] holds a list of entries. In each entry, the text
            // before delimIndex becomes the class name and the text after it becomes the method
            // name, matched with EQUALS.
            List<String> separatorList = (List<String>) (List) StringUtils.splitToList(configHolder.configuration
                    .getProperties().get(strings[8]));
            for (String separatorString : separatorList) {
                int delimIndex = separatorString.indexOf("");
                // An entry without a delimiter is logged between the strings[9] and strings[6]
                // texts; in the default flow it is then skipped.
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
                MethodMatchRule classMatchCriteria = new MethodMatchRule(
                        classPrefix, new StringMatch(
                        StringMatchType.EQUALS, methodPrefix));
                InterceptorBinding basicInterceptor = new InterceptorBinding(classMatchCriteria, DebugPointInterceptor.class);
                // Bindings accumulate in the session and take effect only at the commit below, so
                // one failing entry's exception aborts the whole batch.
                this.session.addBinding(basicInterceptor);
                TransactionMonitorService3.logger.info(strings[7] + classPrefix
                        + "" + methodPrefix + "");
                // Under altFlow, the loop stops after the first entry it binds.
                if (altFlow) {
                    break;
                }
            }
            this.session.commit();
        } catch (InstrumentationException e) {
            e.log(TransactionMonitorService3.logger, getClass().getSimpleName() + strings[5]);
        }
    }

    /**
     * Clears the reflection cache, backend config, exit-point registry, JDBC connection classes
     * and exit-call registry. JdbcTransactionContext.flush is called before clearAll and
     * FlushCounter.reset, so flush runs while the context still holds its entries.
     */
    static void reset() {
        ReflectionUtil.clearCache();
        BackendConfigLoader.reset();
        ExitPointRegistry.reset();
        ConnectionClassRegistry.getInstance().clear();
        JdbcTransactionContext.flush();
        FlushCounter.reset();
        JdbcTransactionContext.clearAll();
        TransactionMonitorService3.getTransactionMonitor().getExitCallRegistry().reset();
    }

    /**
     * Eleven texts used by the methods above as property keys, a path segment, log messages and
     * log suffixes, indexed 0 to 10.
     */
    private static final String[] strings;
    // Decodes the XOR-masked string table
    static {
        // Each of the eleven blocks below turns one literal into one slot of the table and interns
        // the result.
        String[] obfstrings = new String[11];
        {
            char[] chars = "".toCharArray();            {
                int charsLen = chars.length;
                int bufOffset = 0;
                while ((charsLen = chars.length) > bufOffset) {
                    // The key byte repeats every five characters, chosen by position modulo 5, so
                    // the same character at positions 0 and 5 gets the same key.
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
        // The array is published to the final field only after all eleven slots are filled, so
        // static methods never see a partly built table.
        strings = obfstrings;
    }
}
