/*
 * Adapts the shared BaseKernel to the PHP agent proxy: subclasses build the protobuf backend,
 * transaction, call-graph and error configs and apply config and REST requests, while this class
 * supplies the proxy-specific kernel hooks. Config handling is delegated to the ConfigHandler held
 * by AgentProxyService. The start, stop, suspend, resume and listener methods go through
 * getConfigHandler and only log a warning when no AgentProxyService instance exists. Message texts
 * and the logger name come from a table built once by the static block at the end of the class.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.AgentProxyService;
import com.appdynamics.ee.agent.proxy.CallStackSnapshotDecider;
import com.appdynamics.ee.agent.proxy.ConfigHandler;
import com.appdynamics.ee.agent.proxy.CountingRequestCounter;
import com.appdynamics.ee.agent.proxy.RequestInfoRegistry;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.BaseKernel;
import com.fenvetra.ee.agent.appagent.kernel.FatalErrorRegistration;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackMonitor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BasicErrorReporter;
import com.fenvetra.ee.agent.util.ErrorReporter;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.ZipBundle;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;

/**
 * Agent kernel functionality required by the PHP agent proxy.
 *
 */
public abstract class ProxyAgentBase extends BaseKernel {

    /**
     * Named by a string built in the static block; it is assigned after the strings table, so it
     * is null while that block runs.
     */
    static final Logger log;
    private static final String SPACE = " ";
    /**
     * Thirteen entries, and each of indexes 0 to 12 is read by a fixed method below.
     */
    private static final String[] strings;

    public abstract BackendCfg.BackendConfig buildBackendConfig(Map<String, List<BackendCfg.BackendRule>> rulesByType);

    public abstract PHPAgentProtobufs.TransactionConfig buildTransactionConfig();

    public abstract PHPAgentProtobufs.ProcessCallGraphRequest buildCallGraphRequest();

    public abstract PHPAgentProtobufs.ErrorConfig.Builder buildErrorConfig(ErrorConfiguration errorConfiguration);

    public abstract void applyConfigRequest(PHPAgentProtobufs.ConfigRequest configRequest);

    public abstract void applyRestRequest(ConfigChangeEvent configChangeEvent);

    public abstract void handleRestRequest(ConfigChangeEvent configChangeEvent);

    public abstract void reportBtMetrics(TransactionContext5 transactionContext, PHPAgentProtobufs.BTMetrics btMetrics);

    public abstract void stopAgent();

    public static ProxyAgentBase getInstance() {
        // Casts the loader's current implementation, so an implementation of another type throws
        // ClassCastException.
        return (ProxyAgentBase)AgentImplementationLoader.getImplementation();
    }

    @Override
    public String getKernelName() {
        // getKernelDescription returns the same entry, so the kernel name and description are
        // always equal.
        return strings[4];
    }

    public TransactionExitPointType getDefaultExitPointType() {
        return TransactionExitPointType.DB;
    }

    /**
     * Installs a <code>JdbcTransactionService</code> as the TransactionExitPointType.JDBC
     * handler after the base setup.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void registerTransactionPoints(EntryPointHandler[] entryPointHandlers, ExitPointDiscoverer[] exitPointDiscoverers, ActiveRequestMap<String, ExitPointDiscoverer> activeRequestMap, TransactionMonitor agentContext) {
        super.registerTransactionPoints(entryPointHandlers, exitPointDiscoverers, activeRequestMap, agentContext);
        // Runs after the base registration, so this JdbcTransactionService replaces whatever the
        // base put at the JDBC ordinal; the array must be long enough for that index.
        exitPointDiscoverers[TransactionExitPointType.JDBC.ordinal()] = new JdbcTransactionService();
    }

    public void registerFatalError(FatalErrorRegistration fatalErrorRegistration) {
        int counter = AgentFlags.counter;
        // The reported id is the record id, negated unless the registration is registered and
        // AgentFlags.counter is 0. For a record with id 42: registered with counter 0 reports 42,
        // registered with counter 3 reports -42, and unregistered reports -42.
        long errorId;
        if (fatalErrorRegistration.isRegistered()) {
            errorId = fatalErrorRegistration.getRecord().getId();
            if (counter != 0) {
                errorId = -1L * fatalErrorRegistration.getRecord().getId();
            }
        } else {
            errorId = -1L * fatalErrorRegistration.getRecord().getId();
        }
        // The returned instance is discarded and getConfigHandler is called without a null check,
        // unlike scheduleConfigFetch.
        AgentProxyService.getInstance();
        AgentProxyService.getConfigHandler().reportFatalError(errorId);
        // Incrementing the counter while toggle is set changes the sign of later reports from
        // registered records.
        if (AgentFlags.toggle) {
            counter++;
            AgentFlags.counter = counter;
        }
    }

    public void setSnapshotsRegistered(boolean snapshotsRegistered) {
        // The flag is set to false whatever the argument is.
        TransactionMonitorService3.snapshotsActive = false;
    }

    @Override
    public void applyErrorConfiguration(ErrorConfiguration configuration, Logger logger) {
    }

    public void scheduleConfigFetch(long delay, long period, String timeUnit) {
        // Without an AgentProxyService instance the request is dropped with no log, unlike the
        // lifecycle methods below.
        if (AgentProxyService.getInstance() != null) {
            AgentProxyService.getConfigHandler().scheduleConfigFetch(delay, period, timeUnit);
        }
    }

    public void addConfigListener(ConfigListener listener, Logger logger) {
        try {
            this.getConfigHandler().addListener(listener);
        }
        catch (InstanceNotFoundException ime) {
            // Logs on the caller-supplied logger rather than the class logger.
            logger.warn(strings[6], ime);
        }
    }

    public void startConfigHandler() {
        try {
            this.getConfigHandler().start();
        }
        catch (InstanceNotFoundException ime) {
            log.warn(strings[5], ime);
        }
    }

    public void stopConfigHandler() {
        try {
            this.getConfigHandler().stop();
        }
        catch (InstanceNotFoundException ime) {
            log.warn(strings[12], ime);
        }
    }

    public void suspendConfigHandler() {
        try {
            this.getConfigHandler().suspend();
        }
        catch (InstanceNotFoundException ime) {
            log.warn(strings[7], ime);
        }
    }

    public void resumeConfigHandler() {
        try {
            this.getConfigHandler().resume();
        }
        catch (InstanceNotFoundException ime) {
            log.warn(strings[11], ime);
        }
    }

    /**
     * Shared guard for the lifecycle methods: it turns a missing AgentProxyService into a checked
     * InstanceNotFoundException so that each caller can log it and continue.
     */
    private ConfigHandler getConfigHandler() throws InstanceNotFoundException {
        if (AgentProxyService.getInstance() != null) {
            return AgentProxyService.getConfigHandler();
        }
        throw new InstanceNotFoundException(strings[0]);
    }

    public CallStackMonitor2 createCallStackMonitor(EnvironmentInfo environmentInfo, SnapshotManager2 snapshotManager, CommonServices commonServices, boolean businessAgent) {
        // businessAgent is ignored, and every monitor returned is a CallStackSnapshotDecider.
        return new CallStackSnapshotDecider(environmentInfo, snapshotManager, commonServices);
    }

    public void startCallStack(CallStackMonitor2 callStackMonitor, TransactionContext5 transactionContext) {
        // Starting a call stack here means recording one snapshot of the transaction through the
        // monitor.
        callStackMonitor.recordSnapshot(transactionContext);
    }

    public void registerSnapshotService(SnapshotService2 snapshotService) {
        // Hands the service to RequestInfoRegistry's static setter instead of keeping it on this
        // kernel.
        RequestInfoRegistry.setSnapshotService(snapshotService);
    }

    @Override
    public Thread createThread(TransactionContext5 transactionContext) {
        // No thread is created for a transaction; callers receive null.
        return null;
    }

    public String getKernelDescription() {
        return strings[4];
    }

    public RequestCounter getRequestCounter(RequestCounter.Type counterType) {
        // Builds a new CountingRequestCounter on each call.
        return new CountingRequestCounter(counterType);
    }

    public MetricAggregator createMetricAggregator(MetricCollector collector) {
        // Every aggregator gets a null second argument and the component id taken from
        // TransactionMonitorService3.
        return new MetricAggregator(collector, null, TransactionMonitorService3.getComponentId());
    }

    public MetricAggregator createMetricAggregator(MetricCollector collector, long frequencyMs) {
        // frequencyMs is ignored, so the result is the same as from the one-argument overload.
        return createMetricAggregator(collector);
    }

    public void configureBciEngine(BciEngineConfig conf, boolean isDev) {
        // isDev is ignored, and the engine is always enabled.
        conf.setEnabled(true);
    }

    public ErrorReporter createErrorReporter(String localhostAgentLogDir, String errorClassName) {
        // Both arguments are ignored, and a new BasicErrorReporter is returned.
        return new BasicErrorReporter();
    }

    @Override
    public void applyFileLimits(File[] agentLogFiles, ZipBundle bundle, File phpLogDir, FileFilter phpFileFilter) {
        int counter = AgentFlags.counter;
        SimpleDateFormat logFileDateFormat = new SimpleDateFormat(strings[1]);
        // Agent logs are added grouped by date, parsed with the format built just above; both log
        // groups get the same limit of 131072000.
        bundle.addDirectoryByDate(agentLogFiles, 131072000, strings[3], logFileDateFormat);
        // listFiles returns null when phpLogDir is not a readable directory, and that null is
        // passed on to addDirectory.
        File[] phpLogs = phpLogDir.listFiles(phpFileFilter);
        bundle.addDirectory(phpLogs, 131072000, strings[2]);
        // When AgentFlags.counter is nonzero, toggle flips on each call, which decides whether
        // registerFatalError increments the counter.
        if (counter != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    public boolean isMonitoringEnabled() {
        return false;
    }

    @Override
    public void applyApplicationConfiguration(ApplicationConfiguration configuration, TransactionMonitorService3 transactionMonitorService, Logger logger) {
    }

    public String getAdditionalInfo() {
        return null;
    }

    /**
     * Append the general PHP error threshold suffix to the supplied message (if set).
     *
     * @param errorCfg the error configuration message from the controller
     * @param message the base message
     * @return the message with the threshold suffix, or null if no threshold is set
     */
    public static String appendErrorSuffix(PHPAgentProtobufs.Error errorCfg, String message) {
        // Without a threshold, or with a value other than the three handled, the method returns
        // null rather than the message, so callers must handle null. With ERROR, "msg" becomes
        // "msg", a space and strings[9].
        if (errorCfg.hasPhpErrorThreshold()) {
            switch (errorCfg.getPhpErrorThreshold()) {
                case ERROR: {
                    return message + ProxyAgentBase.SPACE + ProxyAgentBase.strings[9];
                }
                case WARNING: {
                    return message + ProxyAgentBase.SPACE + ProxyAgentBase.strings[8];
                }
                case NOTICE: {
                    return message + ProxyAgentBase.SPACE + ProxyAgentBase.strings[10];
                }
                default:
                    break;
            }
        }
        return null;
    }

    public abstract String formatMessage(Object var1, String var2, String var3, Object[] var4, int var5);

    protected TransactionMatchPointConfig getMatchPointConfig(TransactionEntryPointType type) {
        // Casts the registered entry-point handler, so a handler that is not an
        // AbstractTransactionService throws ClassCastException.
        return ((AbstractTransactionService) TransactionMonitorService3.getEntryPointHandler(type)).getMatchPointConfig();
    }

    static {
        // Each entry goes through toXorChars and then decode; the logger name is built the same
        // way after the table, so log is assigned last.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[13];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = ProxyAgentBase.decode(ProxyAgentBase.toXorChars(encoded[index]));
        }
        strings = decoded;
        log = Logger.getLogger(ProxyAgentBase.decode(ProxyAgentBase.toXorChars("")));
    }

    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        // Only single-character strings get this extra XOR with 0x41 before the positional keys;
        // longer strings pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x41;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            // The key repeats every five characters by position modulo 5, and since XOR is its own
            // inverse the same routine maps text in either direction.
            switch (pos % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning makes equal texts share a single instance.
        return new String(chars).intern();
    }
}
