/*
 * Holds the snapshot subsystem's tunables as static volatile fields and routes snapshot work to a
 * SnapshotService2 engine created in start. setServiceContext registers this object for live
 * property changes under knownKeys and builds the HotspotService; configure then reads every
 * tunable from ConfigData, using each field's current value as the fallback. start builds the
 * engine, the CallTracker and two queue monitors, so the delegating methods need start to have run
 * first. servicePropertyChanged and update share this object's monitor: update swaps many limits
 * to extremes while the transaction monitor reports a restricted state, and servicePropertyChanged
 * parks later changes to those limits in a SettingsOverride until the state clears.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NamedCallSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackOptions;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.HotspotController;
import com.fenvetra.ee.agent.util.LoggingFlagStore;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallTracker;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.ConfigReader;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Acts as the SnapshotManager facade over the engine, as the listener for single property changes,
 * and as an Observer of the transaction monitor's restricted flag, which arrives through update as
 * a Boolean.
 */
public class SnapshotService implements SnapshotManager, ServicePropertyListener, Observer {


    /**
     * Every key and message string here comes from xorDecode over toXorChars at class
     * initialization. Static fields initialize in text order, so a field that reads a key, such as
     * interceptorEnabled or stacksEnabled, must be declared after that key.
     */
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Public tunables like this one are read directly by other classes. configure passes the
     * current value as the fallback to ConfigReader, so the initializer is what stays in force
     * when the key is absent from ConfigData.
     */
    public static volatile int queueCapacity = 20;
    private static final String queueCapacityKey = xorDecode(toXorChars(""));
    /**
     * The Counter tunables are changed in place with set by configure and servicePropertyChanged.
     * enterRestrictedMode instead assigns new SimpleCounter objects to pageCache and errorCache,
     * so a caller holding the earlier object keeps seeing the earlier value.
     */
    public static volatile Counter pageCache = new SimpleCounter(20);
    public static final String pageCacheKey = xorDecode(toXorChars(""));
    public static volatile Counter entryCache = new SimpleCounter(20);
    public static final String entryCacheKey = xorDecode(toXorChars(""));
    public static volatile Counter errorCache = new SimpleCounter(5);
    private static final String errorCacheKey = xorDecode(toXorChars(""));
    public static volatile Counter hotspotCache = new SimpleCounter(50);
    private static final String hotspotCacheKey = xorDecode(toXorChars(""));
    public static volatile int loadThreshold = 5;
    private static final String loadThresholdKey = xorDecode(toXorChars(""));
    public static volatile int pageLimit = 20;
    private static final String pageLimitKey = xorDecode(toXorChars(""));
    public static volatile int exitCallLimit = 100;
    private static final String exitCallLimitKey = xorDecode(toXorChars(""));
    public static int sampleRate = 50;
    public static final String sampleRateKey = xorDecode(toXorChars(""));
    public static volatile int flushInterval = 500;
    static final String flushIntervalKey = xorDecode(toXorChars(""));
    public static volatile int minExitCalls = 100;
    static final String minExitCallsKey = xorDecode(toXorChars(""));
    public static volatile int minDuration = 100;
    private static final String minDurationKey = xorDecode(toXorChars(""));
    public static final String detailLevelKey = xorDecode(toXorChars(""));
    public static final String detailCountKey = xorDecode(toXorChars(""));
    public static volatile int pageCount = 1000;
    private static final String pageCountKey = xorDecode(toXorChars(""));
    public static volatile int maxQueuedCalls = 1000;
    private static final String maxQueuedCallsKey = xorDecode(toXorChars(""));
    /**
     * minBindingCount sizes the callback queue and maxBindingCount sizes the data collector queue.
     * Both are read only inside start, so a later property change updates these fields but does
     * not touch queues that are already configured.
     */
    public static volatile int minBindingCount = 2;
    private static final String minBindingCountKey = xorDecode(toXorChars(""));
    public static volatile int maxBindingCount = 1;
    private static final String maxBindingCountKey = xorDecode(toXorChars(""));
    public static volatile int exitCallTimeout = 20;
    private static final String exitCallTimeoutKey = xorDecode(toXorChars(""));
    public static volatile boolean errorOnlyCapture = false;
    private static final String errorOnlyCaptureKey = xorDecode(toXorChars(""));
    public static volatile boolean enabled = true;
    private static final String enabledKey = xorDecode(toXorChars(""));
    public static volatile int maxSnapshotBytes = 10000;
    private static final String maxSnapshotBytesKey = xorDecode(toXorChars(""));
    public static final String snapshotDepthKey = xorDecode(toXorChars(""));
    public static final String callStackDepthKey = xorDecode(toXorChars(""));
    public static final String callStackWidthKey = xorDecode(toXorChars(""));
    public static final String asyncSnapshotKey = xorDecode(toXorChars(""));
    public static final String maxRetriesKey = xorDecode(toXorChars(""));
    public static volatile boolean verbose = false;
    public static final String verboseKey = xorDecode(toXorChars(""));
    public static volatile int sampleThreshold = 0;
    public static final String sampleThresholdKey = xorDecode(toXorChars(""));
    public static volatile int maxDepth = 10;
    public static final String maxDepthKey = xorDecode(toXorChars(""));
    public static volatile boolean profilingEnabled = false;
    public static final String profilingEnabledKey = xorDecode(toXorChars(""));
    public static volatile int pollInterval = 200;
    public static final String pollIntervalKey = xorDecode(toXorChars(""));
    public static volatile int idleTimeout = 5000;
    public static final String idleTimeoutKey = xorDecode(toXorChars(""));
    public static volatile int sessionTimeout = 1800000;
    public static final String sessionTimeoutKey = xorDecode(toXorChars(""));
    public static volatile int retryCount = 2;
    public static final String retryCountKey = xorDecode(toXorChars(""));
    public static volatile boolean hotspotEnabled = false;
    public static final String hotspotEnabledKey = xorDecode(toXorChars(""));
    public static int maxStackFrames = 50;
    public static final String maxStackFramesKey = xorDecode(toXorChars(""));
    public static int maxStringLength = 999;
    public static final String maxStringLengthKey = xorDecode(toXorChars(""));
    public static volatile boolean stackTraceEnabled = false;
    public static final String stackTraceEnabledKey = xorDecode(toXorChars(""));
    public static final String interceptorEnabledKey = xorDecode(toXorChars(""));
    /**
     * Read once from ConfigProperties at class load with false as the default. configure
     * overwrites it from ConfigData, and a property change with an unparsable value resets it to
     * false rather than keeping the current value.
     */
    public static volatile boolean interceptorEnabled = ConfigProperties.getBoolean(interceptorEnabledKey, false);
    public static final String snapshotLoggingKey = xorDecode(toXorChars(""));
    /**
     * Final, so the Counter object itself never changes; configure and servicePropertyChanged
     * change only its value through set.
     */
    public static final Counter eventBuffer = new SimpleCounter(0);
    public static final String eventBufferKey = xorDecode(toXorChars(""));
    public static volatile int flushLimit = 200;
    private static final String flushLimitKey = xorDecode(toXorChars(""));
    public static volatile int sampleCount = 100;
    private static final String sampleCountKey = xorDecode(toXorChars(""));
    public static volatile int pendingLimit = 100;
    private static final String pendingLimitKey = xorDecode(toXorChars(""));
    public static volatile int timeoutMs = 6000;
    private static final String timeoutMsKey = xorDecode(toXorChars(""));
    public static volatile boolean resetRequested = false;
    public static final String resetRequestedKey = xorDecode(toXorChars(""));
    public static volatile boolean asyncEnabled = false;
    public static final String asyncEnabledKey = xorDecode(toXorChars(""));
    public static volatile boolean nestedCallsEnabled = false;
    public static final String nestedCallsEnabledKey = xorDecode(toXorChars(""));
    /**
     * Defaults to Integer.MAX_VALUE until configure or a property change supplies an integer.
     */
    public static volatile int historyLimit = Integer.MAX_VALUE;
    public static final String historyLimitKey = xorDecode(toXorChars(""));
    public static volatile boolean remoteEnabled = false;
    public static final String remoteEnabledKey = xorDecode(toXorChars(""));
    public static volatile boolean errorSnapshotEnabled = false;
    public static final String errorSnapshotEnabledKey = xorDecode(toXorChars(""));
    public static volatile boolean stitchingEnabled = false;
    public static final String stitchingEnabledKey = xorDecode(toXorChars(""));
    public static volatile int backoff = 0;
    public static final String backoffKey = xorDecode(toXorChars(""));
    public static volatile int queueDepth = 5;
    public static final String queueDepthKey = xorDecode(toXorChars(""));
    public static volatile int flushBatch = 5;
    public static final String flushBatchKey = xorDecode(toXorChars(""));
    public static volatile int sweepInterval = 5;
    public static final String sweepIntervalKey = xorDecode(toXorChars(""));
    public static volatile boolean detachedEnabled = true;
    public static final String detachedEnabledKey = xorDecode(toXorChars(""));
    /**
     * notifyObservers is called at the end of configure and after each property change that passes
     * the negative-number check. Observers attach through addConfigObserver and
     * removeConfigObserver.
     */
    private static final Observable configNotifier = new ConfigObservable();
    /**
     * Starts false because it has no initializer. configure enables HotspotController only when it
     * is true, and a property change enables or disables the controller only when the value
     * actually flips.
     */
    private static volatile boolean hotspotActive;
    public static final String hotspotActiveKey = xorDecode(toXorChars(""));
    public static final String stacksEnabledKey = xorDecode(toXorChars(""));
    /**
     * Taken from ConfigProperties at class load, default true. start hands it to the
     * SnapshotService2 constructor, and later changes reach the engine through setFullSnapshots.
     */
    private static volatile boolean stacksEnabled = ConfigProperties.getBoolean(stacksEnabledKey, true);
    private static volatile int stackDepth = 500;
    public static final String stackDepthKey = xorDecode(toXorChars(""));
    private static volatile int sessionLimit = 100;
    public static final String sessionLimitKey = xorDecode(toXorChars(""));
    private static volatile boolean reportingEnabled = true;
    public static final String reportingEnabledKey = xorDecode(toXorChars(""));
    private static volatile boolean callStackOptionEnabled = true;
    public static final String callStackOptionKey = xorDecode(toXorChars(""));
    private static volatile boolean detailRecording = false;
    public static final String detailRecordingKey = xorDecode(toXorChars(""));
    private static volatile boolean detailMode = false;
    public static final String detailModeKey = xorDecode(toXorChars(""));
    private static final String engineEnabledKey = xorDecode(toXorChars(""));
    /**
     * Set in setServiceContext. start dereferences it, so setServiceContext has to run before
     * start.
     */
    private ServiceContext serviceContext;
    /**
     * Static and assigned only in start. getCallInfo dereferences it with no check, whereas
     * findCallInfo returns null while it is still unset.
     */
    private static CallTracker exitCallRegistry;
    /**
     * Created in start. Most delegating methods call it without a null check.
     * isDiagnosticSessionActive, shouldTakeSnapshot and the stacksEnabled branch of
     * servicePropertyChanged do check for null before start.
     */
    private SnapshotService2 snapshotEngine;
    /** How many asynchronous requests may be sampled at once. */
    public static volatile int asyncLimit = 5;
    /** Whether call-graph frames are matched against the configured stack patterns. */
    public static volatile boolean stackMatchingEnabled = true;
    /**
     * The raw property map from the last configure call. start reads the engine flag from it and
     * passes the same map to SnapshotService2 and EntryInterceptor, so configure must run before
     * start.
     */
    private Map<String, String> configValues;
    private HotspotService hotspotService;
    /**
     * Static, created in allServicesStarted only when detailRecording is false. It stays null
     * otherwise, and servicePropertyChanged checks for that before applying a detail-mode change.
     */
    private static SnapshotInfoProvider infoProvider;
    /**
     * The property names passed to registerConfigPropertyChangeListener in setServiceContext. It
     * is filled in the static block after messages is built, because one entry is messages[13].
     */
    private static final Set<String> knownKeys = new HashSet<String>(16);
    /**
     * configure reads it under the key messages[13] with sessionLimit as the default, not its own
     * value. sessionLimit is read just before, so a configured sessionLimit becomes the default
     * window. getRecordingWindow widens it to long.
     */
    public static volatile int recordingWindow = 500;
    // While set, limit changes are stored here and applied when it is cleared
    private volatile SettingsOverride settingsOverride;
    /**
     * Thirty decoded strings, indexed directly across this class. Index 6 is the service name used
     * for registration. Indexes 13, 19, 25 and 29 serve as property names; the rest are log
     * message fragments and format patterns.
     */
    private static final String[] messages;

    static {
        // The strings go into a local array first and are published to the final field in a single
        // assignment.
        String[] strings = new String[30];
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        strings[16] = xorDecode(toXorChars(""));
        strings[17] = xorDecode(toXorChars(""));
        strings[18] = xorDecode(toXorChars(""));
        strings[19] = xorDecode(toXorChars(""));
        strings[20] = xorDecode(toXorChars(""));
        strings[21] = xorDecode(toXorChars(""));
        strings[22] = xorDecode(toXorChars(""));
        strings[23] = xorDecode(toXorChars(""));
        strings[24] = xorDecode(toXorChars(""));
        strings[25] = xorDecode(toXorChars(""));
        strings[26] = xorDecode(toXorChars(""));
        strings[27] = xorDecode(toXorChars(""));
        strings[28] = xorDecode(toXorChars(""));
        strings[29] = xorDecode(toXorChars(""));
        messages = strings;

        // Adds each key field. Every key is already non-null here, because the field initializers
        // above run before this static block.
        knownKeys.add(queueCapacityKey);
        knownKeys.add(pageCacheKey);
        knownKeys.add(entryCacheKey);
        knownKeys.add(errorCacheKey);
        knownKeys.add(hotspotCacheKey);
        knownKeys.add(loadThresholdKey);
        knownKeys.add(pageLimitKey);
        knownKeys.add(exitCallLimitKey);
        knownKeys.add(sampleRateKey);
        knownKeys.add(flushIntervalKey);
        knownKeys.add(minExitCallsKey);
        knownKeys.add(minDurationKey);
        knownKeys.add(detailLevelKey);
        knownKeys.add(detailCountKey);
        knownKeys.add(pageCountKey);
        knownKeys.add(minBindingCountKey);
        knownKeys.add(maxBindingCountKey);
        knownKeys.add(exitCallTimeoutKey);
        knownKeys.add(errorOnlyCaptureKey);
        knownKeys.add(enabledKey);
        knownKeys.add(callStackDepthKey);
        knownKeys.add(verboseKey);
        knownKeys.add(sampleThresholdKey);
        knownKeys.add(maxDepthKey);
        knownKeys.add(profilingEnabledKey);
        knownKeys.add(pollIntervalKey);
        knownKeys.add(idleTimeoutKey);
        knownKeys.add(sessionTimeoutKey);
        knownKeys.add(retryCountKey);
        knownKeys.add(hotspotEnabledKey);
        knownKeys.add(maxStackFramesKey);
        knownKeys.add(maxStringLengthKey);
        knownKeys.add(stackTraceEnabledKey);
        knownKeys.add(interceptorEnabledKey);
        knownKeys.add(snapshotLoggingKey);
        knownKeys.add(eventBufferKey);
        knownKeys.add(flushLimitKey);
        knownKeys.add(sampleCountKey);
        knownKeys.add(pendingLimitKey);
        knownKeys.add(timeoutMsKey);
        knownKeys.add(resetRequestedKey);
        knownKeys.add(asyncEnabledKey);
        knownKeys.add(nestedCallsEnabledKey);
        knownKeys.add(historyLimitKey);
        knownKeys.add(remoteEnabledKey);
        knownKeys.add(errorSnapshotEnabledKey);
        knownKeys.add(stitchingEnabledKey);
        knownKeys.add(backoffKey);
        knownKeys.add(queueDepthKey);
        knownKeys.add(flushBatchKey);
        knownKeys.add(sweepIntervalKey);
        knownKeys.add(detachedEnabledKey);
        knownKeys.add(engineEnabledKey);
        knownKeys.add(maxRetriesKey);
        knownKeys.add(snapshotDepthKey);
        knownKeys.add(hotspotActiveKey);
        knownKeys.add(stacksEnabledKey);
        knownKeys.add(stackDepthKey);
        knownKeys.add(sessionLimitKey);
        knownKeys.add(reportingEnabledKey);
        knownKeys.add(callStackOptionKey);
        knownKeys.add(detailModeKey);
        // This entry reads messages, so it can only come after messages is assigned above.
        knownKeys.add(messages[13]);
    }

    /**
     * Returns the same string that setServiceContext uses as the listener registration name.
     */
    public String getName() {
        return messages[6];
    }

    /**
     * Registers for property changes first, then builds HotspotService from the
     * InstrumentationContext. configure calls hotspotService.onData, so this method has to run
     * before configure or that call fails with a NullPointerException.
     */
    public void setServiceContext(ServiceContext context) {
        this.serviceContext = context;
        context.getKernel().getConfigManager().registerConfigPropertyChangeListener(messages[6], knownKeys, this);
        InstrumentationContext ic = (InstrumentationContext) context.getService(InstrumentationContext.class);
        hotspotService = new HotspotService(ic, context);
    }

    /**
     * Reads each tunable with its current value as the fallback and logs through
     * ConfigLogListener. The order matters where one value feeds another: sessionLimit is read
     * before recordingWindow uses it as its default. When AgentFlags.controlCounter is non-zero on
     * entry, AgentFlags.controlFlag is flipped at the end, and start reads that flag.
     */
    public void configure(ConfigData data) throws AgentInitException {
        boolean az = AgentFlags.controlCounter != 0;
        configValues = data.getProperties();
        ConfigReader reader = new ConfigReader(configValues);
        ConfigLogListener listener = new ConfigLogListener(logger);
        queueCapacity = reader.getInt(queueCapacityKey, queueCapacity, listener);
        pageCache.set(reader.getInt(pageCacheKey, pageCache.get(), listener));
        entryCache.set(reader.getInt(entryCacheKey, entryCache.get(), listener));
        errorCache.set(reader.getInt(errorCacheKey, errorCache.get(), listener));
        hotspotCache.set(reader.getInt(hotspotCacheKey, hotspotCache.get(), listener));
        loadThreshold = reader.getInt(loadThresholdKey, loadThreshold, listener);
        sampleCount = reader.getInt(sampleCountKey, sampleCount, listener);
        flushLimit = reader.getInt(flushLimitKey, flushLimit, listener);
        pageLimit = reader.getInt(pageLimitKey, pageLimit, listener);
        exitCallLimit = reader.getInt(exitCallLimitKey, exitCallLimit, listener);
        sampleRate = reader.getInt(sampleRateKey, sampleRate, listener);
        pendingLimit = reader.getInt(pendingLimitKey, pendingLimit, listener);
        timeoutMs = reader.getInt(timeoutMsKey, timeoutMs, listener);
        flushInterval = reader.getInt(flushIntervalKey, flushInterval, listener);
        minExitCalls = reader.getInt(minExitCallsKey, minExitCalls, listener);
        minDuration = reader.getInt(minDurationKey, minDuration, listener);
        SnapshotConfig.detailLevel = reader.getInt(detailLevelKey, SnapshotConfig.detailLevel, listener);
        SnapshotConfig.detailCount = reader.getInt(detailCountKey, SnapshotConfig.detailCount, listener);
        SnapshotConfig.snapshotDepth = reader.getInt(snapshotDepthKey, SnapshotConfig.snapshotDepth, listener);
        SnapshotConfig.callStackDepth = reader.getInt(callStackDepthKey, SnapshotConfig.callStackDepth, listener);
        SnapshotConfig.callStackWidth = reader.getInt(callStackWidthKey, SnapshotConfig.callStackWidth, listener);
        SnapshotConfig.asyncSnapshot = reader.getBoolean(asyncSnapshotKey, SnapshotConfig.asyncSnapshot, listener);
        // The interval is stored in seconds, with 120 as the fallback, and also in milliseconds;
        // 300 seconds gives 300000 ms. Unlike servicePropertyChanged, this path does not raise
        // values below 120, so a configured 60 stays 60 and yields 60000 ms.
        SnapshotConfig.sampleIntervalSeconds = reader.getInt(messages[19], 120, listener);
        SnapshotConfig.sampleIntervalMillis = 1000 * SnapshotConfig.sampleIntervalSeconds;
        verbose = reader.getBoolean(verboseKey, verbose, listener);
        pageCount = reader.getInt(pageCountKey, pageCount, listener);
        minBindingCount = reader.getInt(minBindingCountKey, minBindingCount, listener);
        maxBindingCount = reader.getInt(maxBindingCountKey, maxBindingCount, listener);
        exitCallTimeout = reader.getInt(exitCallTimeoutKey, exitCallTimeout, listener);
        errorOnlyCapture = reader.getBoolean(errorOnlyCaptureKey, errorOnlyCapture, listener);
        resetRequested = reader.getBoolean(resetRequestedKey, resetRequested, listener);
        enabled = reader.getBoolean(enabledKey, enabled, listener);
        maxSnapshotBytes = reader.getInt(maxSnapshotBytesKey, maxSnapshotBytes, listener);
        sampleThreshold = reader.getInt(sampleThresholdKey, sampleThreshold, listener);
        maxDepth = reader.getInt(maxDepthKey, maxDepth, listener);
        profilingEnabled = reader.getBoolean(profilingEnabledKey, profilingEnabled, listener);
        pollInterval = reader.getInt(pollIntervalKey, pollInterval, listener);
        idleTimeout = reader.getInt(idleTimeoutKey, idleTimeout, listener);
        sessionTimeout = reader.getInt(sessionTimeoutKey, sessionTimeout, listener);
        retryCount = reader.getInt(retryCountKey, retryCount, listener);
        hotspotEnabled = reader.getBoolean(hotspotEnabledKey, hotspotEnabled, listener);
        maxStackFrames = reader.getInt(maxStackFramesKey, maxStackFrames, listener);
        maxStringLength = reader.getInt(maxStringLengthKey, maxStringLength, listener);
        stackTraceEnabled = reader.getBoolean(stackTraceEnabledKey, stackTraceEnabled, listener);
        interceptorEnabled = reader.getBoolean(interceptorEnabledKey, interceptorEnabled, listener);
        asyncEnabled = reader.getBoolean(asyncEnabledKey, asyncEnabled, listener);
        nestedCallsEnabled = reader.getBoolean(nestedCallsEnabledKey, nestedCallsEnabled, listener);
        historyLimit = reader.getInt(historyLimitKey, historyLimit, listener);
        errorSnapshotEnabled = reader.getBoolean(errorSnapshotEnabledKey, errorSnapshotEnabled, listener);
        detachedEnabled = reader.getBoolean(detachedEnabledKey, detachedEnabled, listener);
        remoteEnabled = reader.getBoolean(remoteEnabledKey, remoteEnabled, listener);
        stitchingEnabled = reader.getBoolean(stitchingEnabledKey, stitchingEnabled, listener);
        backoff = reader.getInt(backoffKey, backoff, listener);
        queueDepth = reader.getInt(queueDepthKey, queueDepth, listener);
        flushBatch = reader.getInt(flushBatchKey, flushBatch, listener);
        sweepInterval = reader.getInt(sweepIntervalKey, sweepInterval, listener);
        // A null or blank value leaves the logging store as it is; see applyLoggingSetting.
        applyLoggingSetting(reader.getString(snapshotLoggingKey, null, listener));
        eventBuffer.set(reader.getInt(eventBufferKey, eventBuffer.get(), listener));
        sessionLimit = reader.getInt(sessionLimitKey, sessionLimit, listener);
        reportingEnabled = reader.getBoolean(reportingEnabledKey, reportingEnabled, listener);
        hotspotActive = reader.getBoolean(hotspotActiveKey, hotspotActive, listener);
        // messages[15] and messages[8] are the two words substituted for true and false in the
        // startup log lines.
        logger.info(String.format(messages[28], hotspotActive ? messages[15] : messages[8]));
        stacksEnabled = reader.getBoolean(stacksEnabledKey, stacksEnabled, listener);
        logger.info(String.format(messages[17], stacksEnabled ? messages[15] : messages[8]));
        stackDepth = reader.getInt(stackDepthKey, stackDepth, listener);
        logger.info(String.format(messages[18], Integer.valueOf(stackDepth)));
        detailRecording = reader.getBoolean(detailRecordingKey, detailRecording, listener);
        detailMode = reader.getBoolean(detailModeKey, detailMode, listener);
        SnapshotConfig.extendedCapture = reader.getBoolean(messages[29], SnapshotConfig.extendedCapture, listener);
        recordingWindow = reader.getInt(messages[13], sessionLimit, listener);
        // Only ever enables the controller here. Disabling happens through a later property change
        // for hotspotActiveKey.
        if (hotspotActive) {
            HotspotController.getInstance().enable();
        }
        // Runs after every field is assigned, so HotspotService sees the new values. Observers are
        // then notified.
        hotspotService.onData(data);
        configNotifier.notifyObservers();
        if (az) {
            AgentFlags.controlFlag = !AgentFlags.controlFlag;
        }
    }

    /**
     * Blank input returns at once. Otherwise the value is parsed with false as the fallback and
     * compared with LoggingFlagStore. A differing value is logged and stored, and when
     * AgentFlags.controlCounter is zero the method returns there. An unchanged value reaches only
     * the final log line; for example, store true and input "TRUE" logs messages[4] only.
     */
    private void applyLoggingSetting(String value) {
        if (!StringUtils.isNotBlank(value)) {
            return;
        }
        boolean requested = StringUtils.parseBoolean(value, false);
        if (LoggingFlagStore.getInstance().isEnabled() != requested) {
            logger.info(messages[3] + requested);
            LoggingFlagStore.getInstance().setEnabled(requested);
            if (AgentFlags.controlCounter == 0) {
                return;
            }
        }
        logger.info(messages[4] + requested + messages[5]);
    }

    /**
     * The flush timeout is taken from property messages[25] when set. Otherwise it is (sampleCount
     * + loadThreshold) * 1.2, truncated to an int; with the defaults 100 and 5 that is 105 * 1.2 =
     * 126. The debug line records which source was used.
     */
    public void start() throws StartException {
        int counter = AgentFlags.controlCounter;
        String timeoutStr = ConfigProperties.getProperty(messages[25]);
        int flushTimeout = StringUtils.parseInt(timeoutStr, (int) ((double) (sampleCount + loadThreshold) * 1.2d));
        if (logger.isDebugEnabled()) {
            String modeStr = timeoutStr != null ? messages[24] : messages[23];
            logger.debug(modeStr + flushTimeout);
        }
        IAgentKernel kernel = serviceContext.getKernel();
        CommonServices ts = kernel.getLifeCycleManager().getServiceContext().getCommonServices();
        // Two monitors are built with this service as their callback, one for the callback queue
        // and one for the data collector queue. Both queues share flushTimeout and the
        // CALL_ACTION_IF_BOUND_EXCEEDED policy but take different bounds.
        QueueThresholdMonitor callbackCallbackQueue = new QueueThresholdMonitor(messages[22], serviceContext.getEnvironmentInfo(), ts, kernel.getConfigManager(), this);
        QueueThresholdMonitor dataCollectorCallbackQueue = new QueueThresholdMonitor(messages[26], serviceContext.getEnvironmentInfo(), ts, kernel.getConfigManager(), this);
        AgentConfiguration.configureCallbackQueue(minBindingCount, flushTimeout, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, callbackCallbackQueue, new ConfigLogListener(logger));
        AgentConfiguration.configureDataCollectorQueue(maxBindingCount, flushTimeout, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, dataCollectorCallbackQueue, new ConfigLogListener(logger));
        // The engine flag is read from the raw map, defaulting to false when absent. The live form
        // of this flag in servicePropertyChanged passes its negation to switchCallStackMode.
        boolean enabled = StringUtils.parseBoolean(configValues.get(engineEnabledKey), false);
        snapshotEngine = new SnapshotService2(kernel.getConfigManager().getIConfigChannel(), kernel.getLifeCycleManager().getServiceContext(), configValues, hotspotService, kernel.getLogsDir(), kernel.getInstrumentation(), serviceContext.getEnvironmentInfo(), kernel.getConfigManager(), enabled, stacksEnabled);
        InstrumentationContext ic = (InstrumentationContext) serviceContext.getService(InstrumentationContext.class);
        InterceptorRegistry config = ic.getInterceptorRegistry();
        // Created after the engine. registerExitCall, isExitCallRegistered, registerCallType and
        // getCallInfo all rely on it.
        exitCallRegistry = new CallTracker(config, serviceContext.getInstrumentation());
        EntryInterceptor entryInterceptor = new EntryInterceptor();
        entryInterceptor.install(ic, configValues);
        // The current restricted state is checked before registering as an observer, so a state
        // that already holds is applied through update now rather than waiting for a notification.
        boolean detected = TransactionMonitorService3.getTransactionMonitor().isRestricted();
        if (detected) {
            update(null, detected);
        }
        TransactionMonitorService3.getTransactionMonitor().registerObserver(this);
        // Needs the engine built above, so it has to stay after the SnapshotService2 construction.
        hotspotService.start(snapshotEngine);
        // When AgentFlags.controlFlag is set, the counter read on entry is incremented and written
        // back to AgentFlags.controlCounter.
        if (AgentFlags.controlFlag) {
            counter++;
            AgentFlags.controlCounter = counter;
        }
    }

    /**
     * Starts hotspot collection once every service is up. The info provider is created only when
     * detailRecording is false and takes the current detailMode.
     */
    public void allServicesStarted() {
        hotspotService.startCollection();
        if (!detailRecording) {
            infoProvider = new SnapshotInfoProvider(this, logger);
            infoProvider.setDetailMode(detailMode);
        }
    }

    /**
     * Does nothing. Suspending the engine and hotspot collection is done through hotDisable
     * instead.
     */
    public void stop() throws StopException {
    }

    /**
     * Reads the engine's CallStackConfig, so it requires start to have run.
     */
    public boolean isCallStackEnabled() {
        return snapshotEngine.getCallStackConfig().isEnabled();
    }

    /**
     * Fails with a NullPointerException before start; findCallInfo is the variant that returns
     * null in that case.
     */
    public static CallInfo getCallInfo(String label) {
        return exitCallRegistry.getCallInfo(label);
    }

    public void startSnapshot(TransactionContext5 txnContext) {
        snapshotEngine.beginSnapshot(txnContext);
    }

    // The snapshot of the transaction running on the calling thread, or null (SpringControllerInterceptor)
    public Snapshot getCurrentSnapshot() {
        TransactionContext5 txnContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getTransaction();
        return txnContext != null && txnContext.hasSnapshot() ? txnContext.getSnapshot() : null;
    }

    /**
     * The engine evaluates the snapshot policy for the transaction; this method adds nothing to
     * its result.
     */
    public SnapshotSettings getSnapshotSettings(TransactionContext5 txnContext) {
        return snapshotEngine.evaluateSnapshotPolicy(txnContext);
    }

    public void addProcessSnapshotData(ProcessSnapshotData data) {
        snapshotEngine.reportProcessSnapshot(data);
    }

    /**
     * Catches Throwable so an engine failure is logged with the transaction's GUID instead of
     * reaching the caller's thread.
     */
    public void collectCallStack(TransactionContext5 txnContext, CallStackCollector callStackCollector) {
        try {
            snapshotEngine.takeSnapshot(txnContext, callStackCollector);
        } catch (Throwable throwable) {
            logger.error(messages[20] + txnContext.getGuid() + "", throwable);
        }
    }

    /**
     * Same handling as collectCallStack, but the engine also receives the TransactionContext4.
     */
    public void collectThreadCallStack(TransactionContext5 txnContext, TransactionContext4 context, CallStackCollector callStackCollector) {
        try {
            snapshotEngine.takeRequestSnapshot(txnContext, context, callStackCollector);
        } catch (Throwable throwable) {
            logger.error(messages[20] + txnContext.getGuid() + "", throwable);
        }
    }

    /**
     * Delegates to the engine's takeErrorSnapshot with the duration. Failures are logged without
     * the GUID.
     */
    public void finishSnapshot(TransactionContext5 txnContext, long duration) {
        try {
            snapshotEngine.takeErrorSnapshot(txnContext, duration);
        } catch (Throwable throwable) {
            logger.error(messages[21], throwable);
        }
    }

    /**
     * Unlike the other collectors, exceptions from the engine are not caught here.
     */
    public void addHotspots(TransactionContext5 txnContext, HotspotCollector hotspotCollector) {
        snapshotEngine.takeHotspotSnapshot(txnContext, hotspotCollector);
    }

    /**
     * Passes every argument through to the engine unchanged.
     */
    public void reportStallSnapshot(TransactionContext5 callback, TransactionContext4 dataCollector, IConfigurationChannel asyncChannel, Thread thread, String post, int entryName, boolean isStatic, long fefInfo, int methodLine) {
        snapshotEngine.reportStallSnapshot(callback, dataCollector, asyncChannel, thread, post, entryName, isStatic, fefInfo, methodLine);
    }

    /**
     * Closes the transaction in the engine; any Throwable is logged with the GUID.
     */
    public void endSnapshot(TransactionContext5 txnContext) {
        try {
            snapshotEngine.finishTransaction(txnContext);
        } catch (Throwable e) {
            logger.error(messages[0] + txnContext.getGuid() + "", e);
        }
    }

    public void registerExitCall(CallSite callSite, CallType callType) {
        exitCallRegistry.startCallSite(callSite, callType);
    }

    /**
     * Wraps the name in a NamedCallSite so it follows the same startCallSite path as
     * registerExitCall.
     */
    public void registerNamedExitCall(String callInfo, CallType exitCall) {
        NamedCallSite callSite = new NamedCallSite(callInfo);
        exitCallRegistry.startCallSite(callSite, exitCall);
    }

    public boolean isExitCallRegistered(String componentSpec) {
        return exitCallRegistry.isTracked(componentSpec);
    }

    /**
     * Records the call under its name, type and third string in the tracker; requires start.
     */
    public void registerCallType(String callInfo, CallType exitCall, String managed) {
        exitCallRegistry.recordCall(callInfo, exitCall, managed);
    }

    public boolean isSnapshotInProgress(TransactionContext5 txnContext) {
        return snapshotEngine.isSnapshotInProgress(txnContext);
    }

    /**
     * Does nothing when the transaction carries no snapshot.
     */
    public void setExecutionTime(TransactionContext5 txnContext, long executionTime) {
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot == null) {
            return;
        }
        snapshot.setExecutionTime(executionTime);
    }

    /**
     * When AgentFlags.controlCounter is zero, there are three outcomes: an untracked exit type is
     * discarded; a snapshot already holding minExitCalls or more calls discards the call;
     * otherwise beginExitCall runs. With minExitCalls 100 and 100 calls recorded, the call is
     * discarded. When the counter is non-zero, all three steps run in sequence.
     */
    public void onExitCallStart(TransactionContext5 txnContext, TransactionExitPointType exitPointType, TransactionRecord txnRecord) {
        boolean az = AgentFlags.controlCounter != 0;
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot == null) {
            return;
        }
        if (!isTrackedType(exitPointType)) {
            snapshot.discardExitCall();
            if (!az) {
                return;
            }
        }
        if (snapshot.getExitCallCount() >= minExitCalls) {
            snapshot.discardExitCall();
            if (!az) {
                return;
            }
        }
        snapshot.beginExitCall();
    }

    private boolean isTrackedType(TransactionExitPointType exitPointType) {
        return AgentFlags.isTrackedExitPointType(exitPointType);
    }

    /**
     * When AgentFlags.controlCounter is zero, an untracked type or a call with nested async calls
     * is added without counting and skips the limit check. A tracked call is added and counted
     * while the count is below minExitCalls. At the limit the tracker is marked limit-reached and
     * notified, and the call is dropped. With minExitCalls 100, count 99 adds the call and count
     * 100 drops it.
     */
    public void onExitCallEnd(TransactionContext5 txnContext, SnapshotExitCall exitCall, TransactionExitPointType exitPointType, TransactionRecord txnRecord) {
        boolean az = AgentFlags.controlCounter != 0;
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot == null) {
            logger.warn(messages[27] + txnContext);
            return;
        }
        recorded:
        {
            if (!isTrackedType(exitPointType) || exitCall.hasNestedAsyncCalls()) {
                snapshot.addExitCall(exitCall, txnRecord);
                if (!az) {
                    break recorded;
                }
            }
            if (snapshot.getExitCallCount() < minExitCalls || exitCall.hasNestedAsyncCalls()) {
                // The count rises only when addExitCall reports success, so a rejected call does
                // not use up the limit.
                if (snapshot.addExitCall(exitCall, txnRecord)) {
                    snapshot.incrementExitCallCount();
                }
                if (az) {
                    snapshot.getExitCallTracker().setLimitReached(true);
                    snapshot.getExitCallTracker().onLimitReached();
                }
            } else {
                snapshot.getExitCallTracker().setLimitReached(true);
                snapshot.getExitCallTracker().onLimitReached();
            }
        }
        // Untracked exit types also go to the tracker's record, the same path that recordExitCall
        // takes.
        if (!AgentFlags.isTrackedExitPointType(exitPointType)) {
            snapshot.getExitCallTracker().record(exitCall);
        }
    }

    /**
     * A missing snapshot is logged as a warning and nothing is recorded.
     */
    public void recordExitCall(TransactionContext5 txnContext, SnapshotExitCall exitCall) {
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot == null) {
            logger.warn(messages[2] + txnContext);
            return;
        }
        snapshot.getExitCallTracker().record(exitCall);
    }

    /**
     * Unlike recordExitCall, a missing snapshot here is logged only at debug level.
     */
    public void updateExitCall(TransactionContext5 txnContext, SnapshotExitCall exitCall, int elapsedSeconds) {
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[2] + txnContext);
            }
            return;
        }
        snapshot.getExitCallTracker().update(exitCall, elapsedSeconds);
    }

    /**
     * The nested map goes to the tracker's recordAll unchanged, and a missing snapshot is warned
     * about.
     */
    public void recordExitCalls(TransactionContext5 txnContext, Map<String, Map<String, SnapshotExitCall>> exitCalls) {
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot == null) {
            logger.warn(messages[2] + txnContext);
            return;
        }
        snapshot.getExitCallTracker().recordAll(exitCalls);
    }

    /**
     * pauseSnapshot and resumeSnapshot do nothing when the transaction has no snapshot.
     */
    public void pauseSnapshot(TransactionContext5 txnContext) {
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot != null) {
            snapshot.pause();
        }
    }

    public void resumeSnapshot(TransactionContext5 txnContext) {
        Snapshot snapshot = txnContext.getSnapshot();
        if (snapshot != null) {
            snapshot.resume();
        }
    }

    /**
     * Synchronized with update, so a restricted-mode switch and a property change never
     * interleave. Names are compared one by one inside the labelled block. When
     * AgentFlags.controlCounter is zero, the first match breaks out to the notification. Boolean
     * and special keys come first; all remaining names are treated as integers.
     */
    public synchronized void servicePropertyChanged(String serviceName, String propName, String propValue) {
        boolean az = AgentFlags.controlCounter != 0;
        logger.info(messages[14] + propName + messages[12] + propValue);
        handled:
        {
            // Boolean.parseBoolean gives false for anything but "true" in any case. Most later
            // Boolean keys use StringUtils.parseBoolean with the current value as the fallback.
            if (propName.equals(errorOnlyCaptureKey)) {
                errorOnlyCapture = Boolean.parseBoolean(propValue);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(verboseKey)) {
                verbose = Boolean.parseBoolean(propValue);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(profilingEnabledKey)) {
                profilingEnabled = Boolean.parseBoolean(propValue);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(hotspotEnabledKey)) {
                hotspotEnabled = StringUtils.parseBoolean(propValue, hotspotEnabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(stackTraceEnabledKey)) {
                stackTraceEnabled = StringUtils.parseBoolean(propValue, stackTraceEnabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(interceptorEnabledKey)) {
                // The fallback is false, not the current value, so an unparsable value turns this
                // off.
                interceptorEnabled = StringUtils.parseBoolean(propValue, false);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(snapshotLoggingKey)) {
                applyLoggingSetting(propValue);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(enabledKey)) {
                enabled = StringUtils.parseBoolean(propValue, enabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(asyncSnapshotKey)) {
                SnapshotConfig.asyncSnapshot = StringUtils.parseBoolean(propValue, SnapshotConfig.asyncSnapshot);
                if (!az) {
                    break handled;
                }
            }
            // The parsed flag is inverted before it reaches the engine: "true" calls
            // switchCallStackMode(false). The engine is dereferenced without a check, so this key
            // requires start.
            if (propName.equals(engineEnabledKey)) {
                boolean enabled = StringUtils.parseBoolean(propValue, false);
                snapshotEngine.switchCallStackMode(!enabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(resetRequestedKey)) {
                resetRequested = StringUtils.parseBoolean(propValue, resetRequested);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(nestedCallsEnabledKey)) {
                nestedCallsEnabled = StringUtils.parseBoolean(propValue, nestedCallsEnabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(historyLimitKey)) {
                historyLimit = StringUtils.parseInt(propValue, historyLimit);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(remoteEnabledKey)) {
                remoteEnabled = StringUtils.parseBoolean(propValue, remoteEnabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(errorSnapshotEnabledKey)) {
                errorSnapshotEnabled = StringUtils.parseBoolean(propValue, errorSnapshotEnabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(stitchingEnabledKey)) {
                stitchingEnabled = StringUtils.parseBoolean(propValue, stitchingEnabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(detachedEnabledKey)) {
                detachedEnabled = StringUtils.parseBoolean(propValue, detachedEnabled);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(reportingEnabledKey)) {
                reportingEnabled = StringUtils.parseBoolean(propValue, reportingEnabled);
                if (!az) {
                    break handled;
                }
            }
            // Besides storing the flag, pushes it into CallStackOptions so the change takes effect
            // there at once.
            if (propName.equals(callStackOptionKey)) {
                callStackOptionEnabled = StringUtils.parseBoolean(propValue, callStackOptionEnabled);
                CallStackOptions.setEnabled(callStackOptionEnabled);
                if (!az) {
                    break handled;
                }
            }
            // Acts only on a real change. Enabling or disabling HotspotController follows the new
            // value, and the switch is logged. A repeated value touches neither the controller nor
            // the log.
            if (propName.equals(hotspotActiveKey)) {
                boolean requested = StringUtils.parseBoolean(propValue, hotspotActive);
                if (hotspotActive != requested) {
                    hotspotActive = requested;
                    if (hotspotActive) {
                        HotspotController.getInstance().enable();
                        if (az) {
                            HotspotController.getInstance().disable();
                        }
                    } else {
                        HotspotController.getInstance().disable();
                    }
                    logger.info(String.format(messages[10], hotspotActive ? messages[15] : messages[8]));
                }
                if (!az) {
                    break handled;
                }
            }
            // A real change is logged and pushed to the engine through setFullSnapshots. Before
            // start the engine is null, and only the field changes; start later passes that field
            // to SnapshotService2.
            if (propName.equals(stacksEnabledKey)) {
                boolean requested = StringUtils.parseBoolean(propValue, stacksEnabled);
                if (stacksEnabled != requested) {
                    stacksEnabled = requested;
                    logger.info(String.format(messages[17], stacksEnabled ? messages[15] : messages[8]));
                    if (snapshotEngine != null) {
                        snapshotEngine.setFullSnapshots(stacksEnabled);
                    }
                }
                if (!az) {
                    break handled;
                }
            }
            // Only a changed value is logged; an unparsable one keeps the current depth.
            if (propName.equals(stackDepthKey)) {
                int requested = StringUtils.parseInt(propValue, stackDepth);
                if (stackDepth != requested) {
                    stackDepth = requested;
                    logger.info(String.format(messages[18], Integer.valueOf(stackDepth)));
                }
                if (!az) {
                    break handled;
                }
            }
            // The new mode is stored even when no info provider exists. In that case the block is
            // left at once, so the next provider created in allServicesStarted picks up the stored
            // mode.
            if (propName.equals(detailModeKey)) {
                detailMode = StringUtils.parseBoolean(propValue, detailMode);
                if (infoProvider == null) {
                    break handled;
                }
                infoProvider.setDetailMode(detailMode);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(messages[13])) {
                recordingWindow = StringUtils.parseInt(propValue, recordingWindow);
                if (!az) {
                    break handled;
                }
            }
            // Every name still unmatched is treated as an integer. A negative value such as "-1"
            // is logged and the method returns before any field changes or observers are notified.
            int newValue = StringUtils.parseInt(propValue);
            if (newValue < 0) {
                logger.warn(messages[11] + propName + messages[9] + propValue);
                return;
            }
            // While a SettingsOverride exists, a limit that restricted mode overrides is stored in
            // the override, not the live field. The live field keeps the value restricted mode
            // set, and the stored value is applied when clearSettingsOverride calls restore.
            if (propName.equals(queueCapacityKey)) {
                if (settingsOverride != null) {
                    settingsOverride.queueCapacity = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                queueCapacity = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(pageCacheKey)) {
                if (settingsOverride != null) {
                    settingsOverride.pageCache = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                pageCache.set(newValue);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(entryCacheKey)) {
                if (settingsOverride != null) {
                    settingsOverride.entryCache = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                entryCache.set(newValue);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(errorCacheKey)) {
                if (settingsOverride != null) {
                    settingsOverride.errorCache = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                errorCache.set(newValue);
                if (!az) {
                    break handled;
                }
            }
            // Unlike the cache limits above, this one has no override slot, so it changes
            // immediately even in restricted mode.
            if (propName.equals(hotspotCacheKey)) {
                hotspotCache.set(newValue);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(loadThresholdKey)) {
                if (settingsOverride != null) {
                    settingsOverride.loadThreshold = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                loadThreshold = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(sampleCountKey)) {
                if (settingsOverride != null) {
                    settingsOverride.sampleCount = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                sampleCount = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(flushLimitKey)) {
                if (settingsOverride != null) {
                    settingsOverride.flushLimit = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                flushLimit = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(pageLimitKey)) {
                if (settingsOverride != null) {
                    settingsOverride.pageLimit = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                pageLimit = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(exitCallLimitKey)) {
                if (settingsOverride != null) {
                    settingsOverride.exitCallLimit = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                exitCallLimit = newValue;
                if (!az) {
                    break handled;
                }
            }
            // sampleRate is applied directly without an override slot, as are the other numeric
            // keys from here on except detailLevelKey.
            if (propName.equals(sampleRateKey)) {
                sampleRate = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(pendingLimitKey)) {
                if (settingsOverride != null) {
                    settingsOverride.pendingLimit = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                pendingLimit = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(timeoutMsKey)) {
                if (settingsOverride != null) {
                    settingsOverride.timeoutMs = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                timeoutMs = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(flushIntervalKey)) {
                flushInterval = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(minExitCallsKey)) {
                minExitCalls = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(minDurationKey)) {
                minDuration = newValue;
                if (!az) {
                    break handled;
                }
            }
            // In restricted mode the live detail level stays at Integer.MIN_VALUE and the new
            // value waits in the override.
            if (propName.equals(detailLevelKey)) {
                if (settingsOverride != null) {
                    settingsOverride.detailLevel = newValue;
                    if (!az) {
                        break handled;
                    }
                }
                SnapshotConfig.detailLevel = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(pageCountKey)) {
                pageCount = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(minBindingCountKey)) {
                minBindingCount = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(maxBindingCountKey)) {
                maxBindingCount = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(exitCallTimeoutKey)) {
                exitCallTimeout = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(detailCountKey)) {
                SnapshotConfig.detailCount = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(snapshotDepthKey)) {
                SnapshotConfig.snapshotDepth = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(callStackDepthKey)) {
                SnapshotConfig.callStackDepth = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(callStackWidthKey)) {
                SnapshotConfig.callStackWidth = newValue;
                if (!az) {
                    break handled;
                }
            }
            // The interval is raised to at least 120 seconds before the milliseconds are derived:
            // 60 becomes 120 and 120000 ms, while 300 gives 300000 ms.
            if (propName.equals(messages[19])) {
                SnapshotConfig.sampleIntervalSeconds = Math.max(newValue, 120);
                SnapshotConfig.sampleIntervalMillis = 1000 * SnapshotConfig.sampleIntervalSeconds;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(sampleThresholdKey)) {
                sampleThreshold = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(maxDepthKey)) {
                maxDepth = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(pollIntervalKey)) {
                pollInterval = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(idleTimeoutKey)) {
                idleTimeout = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(sessionTimeoutKey)) {
                sessionTimeout = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(retryCountKey)) {
                retryCount = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(maxStackFramesKey)) {
                maxStackFrames = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(maxStringLengthKey)) {
                maxStringLength = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(eventBufferKey)) {
                eventBuffer.set(newValue);
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(backoffKey)) {
                backoff = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(queueDepthKey)) {
                queueDepth = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(flushBatchKey)) {
                flushBatch = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(sweepIntervalKey)) {
                sweepInterval = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(maxRetriesKey)) {
                SnapshotConfig.maxRetries = newValue;
                if (!az) {
                    break handled;
                }
            }
            if (propName.equals(sessionLimitKey)) {
                sessionLimit = newValue;
                if (!az) {
                    break handled;
                }
            }
            // Reached when a non-negative integer value matched no known name. That name is only
            // logged, and observers are still notified below.
            logger.info(messages[7] + propName + messages[16]);
        }
        // Notifies after every handled name and after an unmatched one, but not after a negative
        // integer is rejected.
        configNotifier.notifyObservers();
    }

    /**
     * Stops the engine and hotspot collection, and clears per-thread hotspot data plus the static
     * state in ResolvedCallTracker and CallElementUtil. hotEnable restarts the engine and
     * collection but does not rebuild that cleared state.
     */
    public void hotDisable() {
        snapshotEngine.stop();
        AHotspotInterceptor.resetAllThreadData();
        ResolvedCallTracker.reset();
        CallElementUtil.clear();
        hotspotService.stopCollection();
    }

    public void hotEnable() {
        snapshotEngine.start();
        hotspotService.startCollection();
    }

    /**
     * A stored level other than 10 is returned as is, for example 5 returns 5, and in restricted
     * mode Integer.MIN_VALUE. Only the value 10 defers to getDepth(false) on the engine's
     * CallStackConfig.
     */
    public int getDetailLevel() {
        int profile = SnapshotConfig.detailLevel;
        if (profile != 10) {
            return profile;
        }
        return snapshotEngine.getCallStackConfig().getDepth(false);
    }

    public int getCallStackWidth() {
        return SnapshotConfig.callStackWidth;
    }

    /**
     * Toggles the engine's CallStackConfig directly. setSnapshotsEnabled below instead calls the
     * engine's own setCallStackEnabled.
     */
    public void setCallStackEnabled(boolean enabled) {
        snapshotEngine.getCallStackConfig().setEnabled(enabled);
    }

    public void setSnapshotsEnabled(boolean enabled) {
        snapshotEngine.setCallStackEnabled(enabled);
    }

    /**
     * Returns exactly what getDetailLevel returns, including the fallback to the call stack depth.
     */
    public int getEffectiveDetailLevel() {
        return getDetailLevel();
    }

    public boolean isAsyncSnapshotEnabled() {
        return SnapshotConfig.asyncSnapshot;
    }

    public void refresh() {
    }

    /**
     * Returns the engine's CallStackConfig object itself, so changes made through it affect the
     * engine. Requires start.
     */
    public CallStackConfig getCallStackConfig() {
        return snapshotEngine.getCallStackConfig();
    }

    public void sendDebugSnapshotEvents() {
        snapshotEngine.sendDebugSnapshotEvents();
    }

    /** The exit-call site registered under a class name, or null. */
    public static CallInfo findCallInfo(String className) {
        // The static field is read once into a local, so the null check and the call use the same
        // reference.
        CallTracker registry = exitCallRegistry;
        return registry != null ? registry.getCallInfo(className) : null;
    }

    /** Whether a diagnostic session runs for the business transaction. */
    public boolean isDiagnosticSessionActive(long btId) {
        // Before start there is no engine, and the answer is false.
        return snapshotEngine != null && snapshotEngine.isDiagnosticSessionActive(btId);
    }

    public HotspotService getHotspotService() {
        return hotspotService;
    }

    /**
     * resetSnapshots and clearSnapshots both delegate to the engine's flushReports.
     */
    public void resetSnapshots() {
        snapshotEngine.flushReports();
    }

    /**
     * Asks the engine whether a snapshot is due at the given time.
     */
    public boolean shouldCollect(long now) {
        return snapshotEngine.hasSnapshot(now);
    }

    public void clearSnapshots() {
        snapshotEngine.flushReports();
    }

    public static boolean isAsyncEnabled() {
        return asyncEnabled;
    }

    public static boolean isNestedCallsEnabled() {
        return nestedCallsEnabled;
    }

    public static int getHistoryLimit() {
        return historyLimit;
    }

    public static boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public static boolean isErrorSnapshotEnabled() {
        return errorSnapshotEnabled;
    }

    public static boolean isStitchingEnabled() {
        return stitchingEnabled;
    }

    public static boolean isDetachedEnabled() {
        return detachedEnabled;
    }

    public static int getBackoff() {
        return backoff;
    }

    /**
     * These attach and detach observers on the shared notifier that configure and
     * servicePropertyChanged notify.
     */
    public static void addConfigObserver(Observer observer) {
        configNotifier.addObserver(observer);
    }

    public static void removeConfigObserver(Observer observer) {
        configNotifier.deleteObserver(observer);
    }

    /**
     * Listener registration is kept by the engine, so it requires start.
     */
    public void addSnapshotListener(SnapshotListener listener) {
        snapshotEngine.addListener(listener);
    }

    public void removeSnapshotListener(SnapshotListener listener) {
        snapshotEngine.removeListener(listener);
    }

    public static int getQueueDepth() {
        return queueDepth;
    }

    public static int getFlushBatch() {
        return flushBatch;
    }

    public static int getSweepInterval() {
        return sweepInterval;
    }

    /**
     * Values other than Boolean are ignored. start calls this directly with a null observable.
     * true enters restricted mode, and when AgentFlags.controlCounter is zero the method returns
     * there. false clears any override and applies the limits it holds.
     */
    public synchronized void update(Observable observable, Object obj) {
        if (obj instanceof Boolean) {
            boolean restricted = (Boolean) obj;
            logger.info(String.format(messages[1], Boolean.toString(restricted)));
            if (restricted) {
                enterRestrictedMode();
                if (AgentFlags.controlCounter == 0) {
                    return;
                }
            }
            clearSettingsOverride();
        }
    }

    /**
     * A second restricted notification replaces any existing override with a new one, so values
     * already stored in the old one are not carried over.
     */
    private void resetSettingsOverride() {
        this.settingsOverride = new SettingsOverride();
    }

    /**
     * The override is created before the limits change. From then on, servicePropertyChanged sends
     * changes to these limits into the override instead of the live fields. Counts and timeouts
     * become Integer.MAX_VALUE, detailLevel becomes Integer.MIN_VALUE, and pageCache and
     * errorCache get new counters.
     */
    private void enterRestrictedMode() {
        resetSettingsOverride();
        queueCapacity = Integer.MAX_VALUE;
        pageCache = new SimpleCounter(Integer.MAX_VALUE);
        errorCache = new SimpleCounter(Integer.MAX_VALUE);
        loadThreshold = Integer.MAX_VALUE;
        pageLimit = Integer.MAX_VALUE;
        exitCallLimit = Integer.MAX_VALUE;
        SnapshotConfig.detailLevel = Integer.MIN_VALUE;
        flushLimit = Integer.MAX_VALUE;
        pendingLimit = Integer.MAX_VALUE;
        sampleCount = Integer.MAX_VALUE;
        timeoutMs = Integer.MAX_VALUE;
        resetRequested = true;
    }

    /**
     * Does nothing outside restricted mode. Otherwise restore runs first, and the field is cleared
     * afterwards.
     */
    private void clearSettingsOverride() {
        if (settingsOverride != null) {
            settingsOverride.restore();
            settingsOverride = null;
        }
    }

    public static boolean isHotspotActive() {
        return hotspotActive;
    }

    public static int getSessionLimit() {
        return sessionLimit;
    }

    public static boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public static boolean isStacksEnabled() {
        return stacksEnabled;
    }

    public static int getStackDepth() {
        return stackDepth;
    }

    public static SnapshotInfoProvider getInfoProvider() {
        return infoProvider;
    }

    /**
     * Widens the int window to long for callers.
     */
    public static long getRecordingWindow() {
        return (long) recordingWindow;
    }

    // Prepares an encoded string literal for decoding
    private static char[] toXorChars(String str) {
        // Works on a fresh char array from toCharArray, so the String argument is left as it is.
        char[] data = str.toCharArray();
        // A one-character input gets an extra XOR with 0x72 on its only character before the
        // repeating key is applied; longer inputs pass through unchanged.
        if (data.length == 1)
            data[0] = (char) (data[0] ^ 0x72);
        return data;
    }

    // Decodes an encoded string literal with a repeating five-value XOR key
    private static String xorDecode(char[] data) {
        // Each character is XORed in place with the key chosen by its position modulo 5, cycling
        // 38, 86, 125, 2, 114. Position 7, for example, uses 7 % 5 = 2 and key 125.
        for (int i = 0; i < data.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 114;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }
        // intern returns the JVM's canonical instance, so equal decoded strings share one object.
        return new String(data).intern();
    }


    // proxy: whether a language agent's transaction may take a snapshot now (AgentProxyService), as the engine decides
    // for its own transactions; startSnapshot counts it in when it does.
    public boolean shouldTakeSnapshot(TransactionContext5 txnContext) {
        // Returns false before start has created the engine.
        return snapshotEngine != null && snapshotEngine.shouldTakeSnapshot(txnContext);
    }
}
