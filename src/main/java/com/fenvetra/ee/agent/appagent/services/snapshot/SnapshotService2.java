/*
 * Runs the agent's request snapshots. The constructor builds a pipeline of a segment filter, a
 * dispatcher and a transport, creates the call-stack mode object, and registers the policy
 * listeners with the config manager. For each request, callers gate on callStackState.canSnapshot,
 * ask the ordered listener list for the first enabled SnapshotSettings, create a Snapshot on the
 * TransactionContext5, record it with callStackState, and later close it in finishTransaction.
 * Stall reports become RequestSegmentData handed to the same transport. When AgentFlags.branchFlag
 * is set, listener loops stop after the first listener and the early exits marked by labels fall
 * through to later steps.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceInfo;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackMonitor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackMonitor2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.FullCallStackMode;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.LightweightCallStackMode;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChainBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.WebServiceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.BTConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The constructor registers this instance as a config data change listener and with the
 * implementation loader, so callbacks can arrive through either route once it returns.
 */
public final class SnapshotService2 implements ConfigListener {

    /**
     * Each entry is built at class load by toChars then decode, and code refers to entries only by
     * index: some serve as property keys read from properties and passed to the config manager,
     * others as log message fragments.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    /**
     * Built from the application name and the depth property. It is shared with callStackMonitor
     * and snapshotPolicyHandler, and passed to every Snapshot.begin and beginForRequest call.
     */
    private final CallStackConfig callStackConfig;
    /**
     * Master copy of the listeners, changed only under its own monitor in addListener and
     * removeListener; the snapshot paths never iterate it.
     */
    private final List<SnapshotListener> registeredListeners;
    /**
     * Replaced wholesale by a fresh ArrayList on every add or remove and never changed after
     * publication, so readers iterate without locking. Order is priority: the first listener whose
     * decision is enabled wins.
     */
    private volatile List<SnapshotListener> listeners;
    /**
     * Receives finished snapshots, request segments and process snapshots. It is also registered
     * as a property listener and owns the report collectors started and stopped by start and stop.
     */
    private final SnapshotManager2 snapshotTransport;
    /**
     * The same SegmentFilter is given to the dispatcher, to the dispatcher's SegmentCollector and
     * to reportStallSnapshot, which fills stall segments through it.
     */
    private final SegmentFilter snapshotReporter;
    private final SnapshotDispatcher snapshotManager;
    /**
     * Also the second listener in the default order; it supplies snapshot GUIDs by id and the
     * store behind isDiagnosticSessionActive.
     */
    private final SnapshotManager3 snapshotPolicyHandler;
    /**
     * Volatile because switchCallStackMode replaces it with the object switchMode returns; every
     * gate (canSnapshot) and every recordSnapshot goes through whichever mode is current.
     */
    private volatile CallStackMonitor2 callStackState;
    private final CallStackMonitor callStackMonitor;
    /**
     * Each snapshot start copies this into a local once, so a concurrent setFullSnapshots cannot
     * change the value between the two uses in one begin call.
     */
    private volatile boolean fullSnapshots;
    /**
     * Used as both thread id and thread name in populateTransactionInfo when no thread can be
     * found for the transaction.
     */
    private final String applicationName;

    /**
     * Objects are built in dependency order: the segment filter before the dispatcher, the
     * dispatcher before the transport that wraps it, callStackConfig before the monitor and policy
     * handler, and the transport before callStackState, which is created with it.
     */
    public SnapshotService2(IConfigurationChannel configChannel, ServiceContext piAgentKernel, Map<String, String> properties, HotspotService hotspotService, String piApplicaitonName, Instrumentation instMentation, EnvironmentInfo envInfo, IConfigManager configManager, boolean calstackSample, boolean fullSnaps) {
        // Read once at entry; the toggle at the end of the constructor depends on this value, not
        // on any later change.
        boolean pi = AgentFlags.branchFlag;
        applicationName = AgentImplementationLoader.getImplementation().getApplicationName();
        // 0 is passed to StringUtils.parseInt as the fallback depth.
        int piCallStackDepth = StringUtils.parseInt(properties.get(STRINGS[9]), 0);
        String piPatterns = properties.get(STRINGS[19]);
        String piTimeOutMilis = properties.get(STRINGS[16]);
        String piSaveFilSystem = properties.get(STRINGS[13]);
        String piAgentStorage = properties.get(STRINGS[15]);
        MemoryUsageRecorder memUsage = new MemoryUsageRecorder(instMentation);
        snapshotReporter = new SegmentFilter();
        snapshotManager = new SnapshotDispatcher(configChannel, memUsage, KernelServices.getInstance(), snapshotReporter, new SegmentCollector(snapshotReporter), TransactionMonitorService3.getTransactionMonitor());

        fullSnapshots = fullSnaps;
        callStackConfig = new CallStackConfig(piApplicaitonName, piCallStackDepth);
        callStackMonitor = new CallStackMonitor(callStackConfig, piPatterns, piTimeOutMilis, piSaveFilSystem, piAgentStorage);

        // The sender channel shares the dispatcher with the transport and stores into the hotspot
        // service's snapshot store.
        snapshotTransport = new SnapshotManager2(AgentConfiguration.getScheduler(), snapshotManager, new SnapshotSenderChannel(configChannel, snapshotManager, hotspotService.getSnapshotStore()));

        String errorInitialCount = properties.get(STRINGS[24]);
        // The on-demand policy is seeded from the error initial count property and then registered
        // for changes to that same key and to a data key, so later updates reach it without
        // rebuilding the service.
        OnDemandSnapshotPolicy onDemandPolicy = new OnDemandSnapshotPolicy(errorInitialCount);
        configManager.registerConfigPropertyChangeListener(STRINGS[25], STRINGS[24], onDemandPolicy);
        configManager.registerConfigDataChangeListener(STRINGS[20], onDemandPolicy);

        String takeStartupSnapshots = properties.get(STRINGS[21]);
        // Boolean.parseBoolean yields false for null or for any text other than "true" (ignoring
        // case), so a missing property disables startup snapshots.
        boolean takeSnapshots = Boolean.parseBoolean(takeStartupSnapshots);
        StartupSnapshotPolicy startupPolicy = new StartupSnapshotPolicy(takeSnapshots);
        configManager.registerConfigPropertyChangeListener(STRINGS[25], STRINGS[21], startupPolicy);

        snapshotPolicyHandler = new SnapshotManager3(callStackConfig, piAgentKernel, AgentConfiguration.getScheduler());

        configManager.registerConfigDataChangeListener(STRINGS[18], callStackMonitor);
        String[] propKeys = {
                STRINGS[13],
                STRINGS[16],
                STRINGS[19],
                STRINGS[15],
                STRINGS[14]
        };
        // One registration covers five keys: the four whose values were passed to the
        // CallStackMonitor constructor, plus one more.
        configManager.registerConfigPropertyChangeListener(STRINGS[25], propKeys, callStackMonitor);
        configManager.registerConfigDataChangeListener(STRINGS[10], this);
        configManager.registerConfigPropertyChangeListener(STRINGS[25], STRINGS[17], snapshotTransport);

        // This order is the priority order. evaluateSnapshotPolicy, createPolicySnapshot and
        // applyBTConfigurations walk it from the front, so DefaultSnapshotListener is asked first
        // and CrossAppSnapshotPolicy last.
        List<SnapshotListener> temp = new ArrayList<SnapshotListener>();
        temp.add(new DefaultSnapshotListener());
        temp.add(snapshotPolicyHandler);
        temp.add(startupPolicy);
        temp.add(onDemandPolicy);
        temp.add(new OccurrenceSamplingPolicy(envInfo));
        temp.add(new ExitCallListener(configChannel, envInfo));
        temp.add(new NoOpListener());
        temp.add(new CrossAppSnapshotPolicy());

        listeners = temp;
        // A separate copy, so later add/remove calls mutate this copy and republish a new list
        // instead of touching the one readers may be iterating.
        registeredListeners = new ArrayList(temp);

        // The implementation picks the mode object using the sampling flag. It needs the
        // transport, which is why the transport is built first.
        callStackState = AgentImplementationLoader.getImplementation().createCallStackState(envInfo, snapshotTransport, piAgentKernel.getAgentContext(), calstackSample);

        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[12] + (calstackSample ? STRINGS[11] : STRINGS[23]) + STRINGS[22]);
        }

        // Started before the service registers itself with the implementation loader.
        callStackState.start();

        AgentImplementationLoader.getImplementation().registerSnapshotService(this);

        // Flips toggleFlag only when branchFlag was set at entry; reportStallSnapshot later reads
        // toggleFlag to decide whether to rewrite branchFlag.
        if (pi) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }

    }

    /**
     * Asks the snapshot store held by the policy handler, reached through SnapshotManager3's
     * static accessor, whether this business transaction id has a live session.
     */
    public boolean isDiagnosticSessionActive(long btId) {
        return SnapshotManager3.getSnapshotStore(snapshotPolicyHandler).isSessionActive(btId);
    }

    public CallStackConfig getCallStackConfig() {
        return callStackConfig;
    }

    /**
     * Any Throwable is logged as a warning and swallowed, so a bad event never reaches the caller.
     * Because both steps share one try block, an exception while applying configurations also
     * skips sending failures.
     */
    public void updateRules(ConfigChangeEvent requestEvent) {
        try {
            BTConfigurations btConfigs = requestEvent.getBtConfigurations();
            if (btConfigs != null) {
                applyBTConfigurations(btConfigs);
            }

            Map failures = requestEvent.getFailures();
            // A null or empty failure map sends nothing.
            if (failures != null && failures.size() > 0) {
                snapshotPolicyHandler.sendFailureDiagnostics(failures);
            }
        } catch (Throwable ex) {
            logger.warn(STRINGS[28], ex);
        }
    }

    /**
     * Hands the same configurations to each listener in priority order; with branchFlag set, only
     * the first listener receives them.
     */
    private void applyBTConfigurations(BTConfigurations btConfigurations) {
        boolean pi = AgentFlags.branchFlag;

        for (SnapshotListener sl : listeners) {
            sl.updateConfigurations(btConfigurations);

            if (pi) {
                break;
            }
        }
    }

    /**
     * Pure check: unlike beginSnapshot it neither records anything nor touches the context's
     * snapshotted flag.
     */
    public boolean shouldTakeSnapshot(TransactionContext5 tc) {
        return callStackState.canSnapshot(tc);
    }

    /**
     * The snapshotted flag is set on both paths, so after this call it reflects exactly this
     * gate's outcome.
     */
    public void beginSnapshot(TransactionContext5 tc) {
        if (!callStackState.canSnapshot(tc)) {
            tc.setSnapshotted(false);
            return;
        }
        callStackState.recordSnapshot(tc);
        tc.setSnapshotted(true);
    }

    /**
     * Returns the first enabled decision and records it against callStackState, but creates no
     * Snapshot object, unlike createPolicySnapshot. When no listener enables, or branchFlag is set
     * and the first one declines, it returns the shared SnapshotSettings.defaults.
     */
    public SnapshotSettings evaluateSnapshotPolicy(TransactionContext5 tc) {

        boolean pi = AgentFlags.branchFlag;

        // Checked only when the JVM runs with assertions enabled; the business transaction id used
        // for the decisions must come from a registered transaction.
        assert tc.getBusinessTransaction().isRegistered() : STRINGS[35];
        long btId = tc.getBusinessTransaction().getId();

        for (SnapshotListener sl : listeners) {
            SnapshotSettings sp = sl.getDecision(tc, btId);

            if (sp.isEnabled()) {

                // Fills the policy into the returned settings object in place, taking it from the
                // listener when the decision carried none.
                if (sp.getPolicy() == null) {
                    sp.setPolicy(sl.getSnapshotPolicy());
                }

                callStackState.recordSnapshot(tc);
                return sp;
            }

            if (pi) {
                break;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[34]);
        }

        return SnapshotSettings.defaults;
    }

    /**
     * Only records against the call-stack mode; the Snapshot itself is closed in
     * finishTransaction.
     */
    public void finishSnapshot(TransactionContext5 tc) {
        callStackState.recordSnapshot(tc);
    }

    /**
     * Tries three sources in turn: a continuation snapshot, a diagnostic session, then the policy
     * listeners. Example: a continuation whose policy is CONTINUING begins through
     * takeContinuingSnapshot; with branchFlag clear, the diagnostic and policy steps are skipped
     * and the result is recorded once at the end.
     */
    public void takeSnapshot(TransactionContext5 tc, CallStackCollector callStackCollector) {

        boolean pi = AgentFlags.branchFlag;

        if (!callStackState.canSnapshot(tc)) {
            tc.setSnapshotted(false);
            return;
        }

        boolean takeSnapshot = false;

        // Each step can leave the block early with takeSnapshot already set. With branchFlag set
        // those exits are skipped, so a later policy snapshot can replace one attached by the
        // continuation step.
        decision:
        {
            if (tc.isContinuation()) {
                takeSnapshot = takeContinuingSnapshot(tc, callStackCollector);
                if (!pi) {
                    break decision;
                }
            }

            // Example: diagnostic mode is on and BT 42 has an active session. The context is
            // marked diagnostic and given lookupCallStackKey(42), but takeSnapshot stays false, so
            // nothing is recorded and the context ends unsnapshotted.
            if (DiagnosticMode.enabled) {
                if (AHotspotInterceptor.isDiagSessionActiveForBT(tc.getBusinessTransaction().getId())) {
                    tc.setDiagnosticSession(true);
                    tc.setCallStackKey(lookupCallStackKey(tc.getBusinessTransaction().getId()));
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[29] + tc.toString());
                    }
                    tc.setCollectCpu(AHotspotInterceptor.isGlobalCollectCPU());
                    if (!pi) {
                        break decision;
                    }
                }
            }

            // Null when no listener enables a snapshot; the context then ends with snapshotted
            // false.
            Snapshot snapshot = createPolicySnapshot(tc);
            if (snapshot != null) {
                boolean piFull = fullSnapshots;
                // begin may refuse, and only an accepted snapshot is attached to the context.
                takeSnapshot = snapshot.begin(tc, callStackCollector, piFull ? AgentConfiguration.getScheduler() : AgentConfiguration.getScheduler(), AgentConfiguration.getScheduler(), callStackState, callStackConfig, piFull);

                if (takeSnapshot) {
                    tc.setSnapshot(snapshot);
                }
            }
        }

        // Recording happens once here, whichever step produced the snapshot.
        if (takeSnapshot) {
            callStackState.recordSnapshot(tc);
        }

        tc.setSnapshotted(takeSnapshot);
    }

    /**
     * Same gate and diagnostic handling as takeSnapshot but without the continuation step. It uses
     * beginForRequest with the request start time and match point from tca, and records inside the
     * success branch.
     */
    public void takeRequestSnapshot(TransactionContext5 tc, TransactionContext4 tca, CallStackCollector callStackCollector) {

        if (!callStackState.canSnapshot(tc)) {
            tc.setSnapshotted(false);
            return;
        }

        if (DiagnosticMode.enabled) {
            if (AHotspotInterceptor.isDiagSessionActiveForBT(tc.getBusinessTransaction().getId())) {
                tc.setDiagnosticSession(true);
                tc.setCallStackKey(lookupCallStackKey(tc.getBusinessTransaction().getId()));
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[29] + tc.toString());
                }
                tc.setCollectCpu(AHotspotInterceptor.isGlobalCollectCPU());
                // This return leaves the context's snapshotted flag unset, unlike every other exit
                // path of this method.
                if (!AgentFlags.branchFlag) {
                    return;
                }
            }
        }

        Snapshot snapshot = createPolicySnapshot(tc);

        boolean takeSnapshot = false;
        if (snapshot != null) {
            boolean piFull = fullSnapshots;
            takeSnapshot = snapshot.beginForRequest(tc, callStackCollector, piFull ? AgentConfiguration.getScheduler() : AgentConfiguration.getScheduler(), AgentConfiguration.getScheduler(), callStackState, callStackConfig, tca.getStartTime(), tca.getMatchPoint(), piFull);

            if (takeSnapshot) {
                tc.setSnapshot(snapshot);
                callStackState.recordSnapshot(tc);
            }
        }

        tc.setSnapshotted(takeSnapshot);
    }

    /**
     * Only the CONTINUING and INFLIGHT_SLOW_SESSION policies produce a snapshot, and only the
     * latter passes the context's description. Recording is left to the caller; any other policy
     * returns false.
     */
    private boolean takeContinuingSnapshot(TransactionContext5 tc, CallStackCollector callStackCollector) {
        Snapshot snapshot = null;

        if ((tc.getSnapshotPolicy() == SnapshotPolicy.CONTINUING)) {
            snapshot = tc.createSnapshot(ConfigKeys.keyFor(SnapshotPolicy.CONTINUING, SnapshotPolicy.CONTINUING), null, this);
        } else if ((tc.getSnapshotPolicy() == SnapshotPolicy.INFLIGHT_SLOW_SESSION)) {
            snapshot = tc.createSnapshot(ConfigKeys.keyFor(SnapshotPolicy.INFLIGHT_SLOW_SESSION, SnapshotPolicy.INFLIGHT_SLOW_SESSION), tc.getDescription(), this);
        }


        if (snapshot != null) {

            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[6] + ((tc.getSnapshotPolicy() == SnapshotPolicy.INFLIGHT_SLOW_SESSION) ? STRINGS[7] : "") + STRINGS[5] + tc + "");
            }

            boolean piFull = fullSnapshots;
            boolean takeSnapshot = snapshot.begin(tc, callStackCollector, piFull ? AgentConfiguration.getScheduler() : AgentConfiguration.getScheduler(), AgentConfiguration.getScheduler(), callStackState, callStackConfig, piFull);

            if (takeSnapshot) {
                tc.setSnapshot(snapshot);
            }

            return takeSnapshot;
        } else {
            return false;
        }
    }

    /**
     * The call-stack key comes from the listener's policy unless the decision carries its own.
     * Session state, GUID and call-graph settings are copied from the decision onto the new
     * snapshot. Nothing is recorded here.
     */
    private Snapshot createPolicySnapshot(TransactionContext5 tc) {
        boolean pi = AgentFlags.branchFlag;

        long btId = tc.getBusinessTransaction().getId();

        for (SnapshotListener sl : listeners) {
            SnapshotSettings sp = sl.getDecision(tc, btId);

            if (sp.isEnabled()) {

                String callstackKey = ConfigKeys.keyFor(sl.getSnapshotPolicy(), sl.getSnapshotPolicy());

                if (sp.getPolicy() != null) {
                    callstackKey = ConfigKeys.keyFor(sp.getPolicy(), sp.getPolicy());
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[27] + tc + STRINGS[26] + sl.getSnapshotPolicy() + "");
                }

                Snapshot snapshot = tc.createSnapshot(callstackKey, null, this);
                snapshot.setSession(sp.getState());
                snapshot.setGuid(sp.getGuid());
                snapshot.setCallGraphSettings(sp.getCallGraphSettings());
                return snapshot;
            }

            if (pi) {
                break;
            }
        }

        return null;
    }

    /**
     * Only applies when the context has no snapshot yet, and it is rate-limited by the error
     * counter's tryAcquire(now). It bypasses the callStackState gate and records nothing there.
     */
    public void takeErrorSnapshot(TransactionContext5 tc, long now) {
        if (tc.getSnapshot() == null) {
            if (RequestCounter.getError().tryAcquire(now)) {
                Snapshot snapshot = tc.createSnapshot(ConfigKeys.keyFor(SnapshotPolicy.ERROR_SAMPLING, SnapshotPolicy.ERROR_SAMPLING), null, this);
                tc.setSnapshot(snapshot);

                // The start time comes from Clock.now(), not from the now argument, which is used
                // only for the rate limit.
                snapshot.setStartTime(Clock.now());
                tc.setSnapshotted(true);
            }
        }
    }

    /**
     * Requires an active call-stack mode and no existing snapshot. A non-diagnostic request gets
     * the policy handler's GUID for its BT. A diagnostic one keeps the context GUID, which is
     * replaced by the policy GUID only when debug logging is on and branchFlag is set.
     */
    public void takeHotspotSnapshot(TransactionContext5 tc, HotspotCollector hotspotCollector) {
        if (callStackState.isActive() && tc.getSnapshot() == null) {
            long btId = tc.getBusinessTransaction().getId();
            Snapshot snapshot = tc.createSnapshot(ConfigKeys.keyFor(SnapshotPolicy.HOTSPOT, SnapshotPolicy.HOTSPOT), null, this);
            tc.setSnapshot(snapshot);
            if (tc.isDiagnosticSession()) {
                snapshot.setGuid(tc.getGuid());
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[4] + tc.getGuid() + STRINGS[2]);
                    if (AgentFlags.branchFlag) {
                        snapshot.setGuidFromPolicy(true);
                        snapshot.setGuid(snapshotPolicyHandler.getSnapshotGuid(btId));
                    }
                }
            } else {
                snapshot.setGuidFromPolicy(true);
                snapshot.setGuid(snapshotPolicyHandler.getSnapshotGuid(btId));
            }
            snapshot.setStartTime(Clock.now());

            // The exit calls of the context's current frame are passed to the snapshot through
            // both setExitCalls and attachExitCalls.
            snapshot.setExitCalls(tc.getExitCallFrame().getCalls());
            snapshot.attachExitCalls(tc.getExitCallFrame().getCalls());


            snapshot.setHotspotCollector(hotspotCollector);



            tc.setSnapshotted(true);

            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[1] + snapshot.getDescriptor().getName() + STRINGS[3]);
            }
        }
    }

    /**
     * Acts only on an unfinished snapshot. Error capture and the end time sit in the try block, so
     * if either throws, the finally block still completes call-stack sampling, notifies the
     * implementation and finishes the snapshot.
     */
    public void finishTransaction(TransactionContext5 tc) {
        Snapshot snapshot = tc.getSnapshot();

        if (snapshot != null && !snapshot.isFinished()) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[37] + tc + "");
            }

            try {
                if (tc.hasErrors()) {
                    snapshot.setErrorOccurred(true);
                    snapshot.setErrors(tc.getErrors());
                }

                snapshot.setEndTime(Clock.now());
            } catch (Throwable t) {
                logger.error(STRINGS[36], t);
            } finally {
                // completeSnapshot runs only for snapshots that both have a call graph and use
                // call-stack sampling.
                if (snapshot.hasCallGraph()) {
                    if (snapshot.isCallStackSampling()) {
                        callStackState.completeSnapshot(tc);
                    }
                }

                AgentImplementationLoader.getImplementation().onSnapshotFinished(callStackState, tc);

                snapshot.finish();
            }
        }
    }

    /**
     * Builds a stall segment without a Snapshot. txStart is converted to controller time through
     * the skew handler, while the local start time comes from the context.
     */
    public void reportStallSnapshot(TransactionContext5 tc, TransactionContext4 tca, IConfigurationChannel configChannel, Thread targetThread, String summary, int delayedDeepDive, boolean isStallDump, long txStart, int duration) {

        boolean pi = AgentFlags.branchFlag;

        BusinessTransaction2 bt = tc.getBusinessTransaction();
        RequestSegmentData data = new RequestSegmentData();
        data.setServerStartTime(configChannel.getSkewHandler().toControllerTime(txStart));
        data.setTimeTakenInMilliSecs(duration);
        data.setUserExperience(ConfigKeys.keyFor(RequestUserExperience.STALL, RequestUserExperience.STALL));
        data.setLocalStartTime(tc.getStartTime());
        data.setRequestGUID(tc.getGuid());
        data.setDelayedDeepDiveOffSet(delayedDeepDive);
        data.setBusinessTransactionId(bt.getId());

        if (isStallDump) {
            data.setStallDump(ThreadUtils.getStackDump(targetThread));
        }
        data.setThreadID(String.valueOf(ThreadUtils.getThreadId(targetThread)));
        data.setThreadName(ThreadUtils.getThreadName(targetThread));
        data.setSummary(summary);
        // The empty placeholder is overwritten further down with the frame's actual exit calls,
        // after the filter has populated the segment.
        data.setSnapshotExitCalls(SnapshotExitCall.EMPTY);
        data.setApplicationComponentId(configChannel.getComponentID());
        data.setApplicationComponentNodeId(configChannel.getNodeID());
        List t = tc.getCallChain();
        // An empty call chain marks this request as first in chain, and the chain is built only
        // when non-empty unless branchFlag is set.
        if (t.isEmpty()) {
            data.setFirstInChain(true);
            if (pi) {
                data.setCallChain(CallChainBuilder.build(t));
            }
        } else {
            data.setCallChain(CallChainBuilder.build(t));
        }
        RequestMonitor requestMonitor = populateTransactionInfo(tc, bt, tca);
        // populateTransactionInfo sets STALL only when a stall message exists; this forces it for
        // every stall report.
        requestMonitor.setUserExperience(RequestUserExperience.STALL);
        snapshotReporter.populate(data, requestMonitor);


        data.setSnapshotExitCalls(CollectionUtils2.toArray(tc.getExitCallFrame().getCalls(), SnapshotExitCall.EMPTY));

        Map piBizData = businessData(tc);
        // An empty map maps to the shared empty pair array rather than a converted empty map,
        // unless branchFlag is set.
        if (piBizData.size() == 0) {
            data.setBusinessData(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY);
            if (pi) {
                data.setBusinessData(NameValuePair.convertMap(piBizData));
            }
        } else {
            data.setBusinessData(NameValuePair.convertMap(piBizData));
        }
        snapshotTransport.onRequestSegment(data);

        // When toggleFlag is set, branchFlag becomes the inverse of the value read at entry,
        // affecting later calls.
        if (AgentFlags.toggleFlag) {
            AgentFlags.branchFlag = !pi;
        }
    }

    /**
     * The user experience is the context's own unless it has a stall message, which forces STALL.
     * Continuing is set only for the CONTINUING policy, not for INFLIGHT_SLOW_SESSION.
     */
    RequestMonitor populateTransactionInfo(TransactionContext5 tc, BusinessTransaction2 bt, TransactionContext4 tca) {
        RequestMonitor requestMonitor = new RequestMonitor(bt, tc.getGuid(), tc.getRootNode());
        addModuleContexts(tc, tca, bt, requestMonitor);
        requestMonitor.setRunTime(tc.getRunTime());
        requestMonitor.setStartTime(tc.getStartTime());

        Thread t = AgentImplementationLoader.getImplementation().findThread(tc);
        // applicationName stands in for both id and name when the implementation finds no thread
        // for the context.
        String threadId = applicationName;
        String threadName = applicationName;
        if (t != null) {
            threadId = String.valueOf(ThreadUtils.getThreadId(t));
            threadName = ThreadUtils.getThreadName(t);
        }
        requestMonitor.setThreadId(threadId);
        requestMonitor.setThreadName(threadName);
        requestMonitor.setExceptionInfo(tc.hasErrors() ? tc.getErrors() : null);
        requestMonitor.setContinuing((tc.getSnapshotPolicy() == SnapshotPolicy.CONTINUING));
        requestMonitor.setUserExperience(tc.getUserExperience());
        if (tc.getStallMessage() != null) {
            requestMonitor.setUserExperience(RequestUserExperience.STALL);
        }
        return requestMonitor;
    }

    /**
     * Module contexts are set only when a data gatherer holder exists, with a NONE business
     * context when tca is null. Business data is set either way, unless an earlier step throws.
     * Any Throwable is logged as a warning and never propagates.
     */
    private void addModuleContexts(TransactionContext5 tc, TransactionContext4 tca, BusinessTransaction2 bt, RequestMonitor requestMonitor) {
        List moduleContexts = new ArrayList<>();
        try {
            DataGathererHolder holder = TransactionMonitorService3.getTransactionConfig().getDataGathererHolder();
            if (holder != null) {
                BTConfig buzPiployConfig = holder.getConfig(bt.getId());
                BusinessTransactionContext btContext = BusinessTransactionContext.NONE;
                if (tca != null) {
                    HttpRequestData httpRequestData = tca.getHttpRequest();
                    btContext = new BusinessTransactionContext(TransactionMonitorService3.getTransactionMonitor(), tc, buzPiployConfig.getDataGatherers(), httpRequestData, tca.getResponseData());
                }
                moduleContexts.add(btContext);
                if (tc != null) {
                    ServiceInfo txContext = tc.getServiceInfo();
                    if (txContext != null && txContext instanceof LazyServiceInfo) {
                        LazyServiceInfo webServiceInfo = (LazyServiceInfo) txContext;
                        moduleContexts.add(new WebServiceContext(webServiceInfo));
                    }
                }
                requestMonitor.setModuleContexts(moduleContexts);
            }
            requestMonitor.setBusinessData(businessData(tc));

        } catch (Throwable e) {
            logger.warn(STRINGS[0], e);
        }
    }

    /** The business data gathered for the request: what its data gatherers put into its snapshot. */
    private static Map<String, String> businessData(TransactionContext5 tc) {
        // Without a snapshot this returns Collections.emptyMap(), which is immutable, so callers
        // must not add entries to the result.
        Snapshot snapshot = tc.getSnapshot();
        return snapshot != null ? snapshot.getData() : Collections.<String, String>emptyMap();
    }

    public void applyRequestOptions(ConfigChangeEvent requestEvent) {
    }

    public void setCallStackSampling(boolean enable) {
        callStackState.setEnabled(enable);
    }

    /**
     * Collectors stop before the call-stack mode; start below restarts only the collectors,
     * because the mode is started by the constructor and by switchCallStackMode.
     */
    public void stop() {
        snapshotTransport.stopCollectors();

        callStackState.stop();
    }

    public void start() {
        snapshotTransport.startCollectors();
    }

    /**
     * Runs only when debug snapshot listeners exist. For the current transaction it sends one
     * event with the snapshot's policy and summary and returns, or, with no snapshot (or
     * branchFlag set), an event with those fields null. Any Throwable is logged.
     */
    public void sendDebugSnapshotEvents() {
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                TransactionContext5 tc = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();

                if (tc != null) {
                    Snapshot snapshot = tc.getSnapshot();

                    if (snapshot != null) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugSnapshotEvent(
                                STRINGS[30], callStackState.toString(),
                                tc.isContinuation() ? STRINGS[31] : STRINGS[33], tc.getGuid(),
                                snapshot.getPolicyName(), tc.getBusinessTransaction().getName(), snapshot.getSummary()));

                        if (!AgentFlags.branchFlag) {
                            return;
                        }
                    }

                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugSnapshotEvent(
                            STRINGS[32], callStackState.toString(),
                            tc.isContinuation() ? STRINGS[31] : STRINGS[33], tc.getGuid(),
                            null, tc.getBusinessTransaction().getName(), null));
                }
            } catch (Throwable e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Finished snapshots go to the transport.
     */
    public void reportSnapshot(Snapshot snapshot) {
        snapshotTransport.handleEvent(snapshot);
    }

    public void reportProcessSnapshot(ProcessSnapshotData processData) {
        snapshotTransport.onProcessSnapshot(processData);
    }

    public void setCallStackDepth(int callStackDepth) {
        callStackState.setDepth(callStackDepth);
    }

    public void setCallStackEnabled(boolean enabled) {
        callStackState.setEnabled(enabled);
    }

    /**
     * Switches only when the requested mode differs from the current class. Example: true with
     * FullCallStackMode switches to the object switchMode returns and starts it; true with
     * LightweightCallStackMode, or a mode of neither class, does nothing.
     */
    public void switchCallStackMode(boolean enableLightWeight) {
        if ((enableLightWeight && callStackState instanceof FullCallStackMode)
                || (!enableLightWeight && callStackState instanceof LightweightCallStackMode)) {
            callStackState = callStackState.switchMode();
            callStackState.start();

            logger.info(STRINGS[38] + (enableLightWeight ? STRINGS[11] : STRINGS[23]) + STRINGS[39]);
        }
    }

    /**
     * Logs only when the value actually changes.
     */
    public void setFullSnapshots(boolean fullSnaps) {
        if (fullSnaps != fullSnapshots) {
            fullSnapshots = fullSnaps;
            logger.info(STRINGS[8] + fullSnaps);
        }
    }

    /**
     * Duplicates are allowed. The list is rebuilt and republished under the lock, so a walk in
     * progress keeps the list it started with.
     */
    public void addListener(SnapshotListener listener) {
        synchronized (registeredListeners) {
            registeredListeners.add(listener);
            listeners = new ArrayList(registeredListeners);
        }
    }

    /**
     * ArrayList.remove(Object) removes only the first element equal to the argument; an absent
     * listener just republishes an unchanged copy.
     */
    public void removeListener(SnapshotListener listener) {
        synchronized (registeredListeners) {
            registeredListeners.remove(listener);
            listeners = new ArrayList(registeredListeners);
        }
    }

    /**
     * True when any listener yields a non-null call-stack key for this id.
     */
    public boolean hasSnapshot(long configId) {
        return lookupCallStackKey(configId) != null;
    }

    /**
     * Walks listeners in priority order: a SnapshotManager3 yields its snapshot GUID for the id,
     * an OnDemandSnapshotPolicy its name by id, and the walk stops at the first non-null key.
     * Example with the default order and branchFlag set: only DefaultSnapshotListener is examined,
     * so the result is null.
     */
    public String lookupCallStackKey(long configId) {
        boolean pi = AgentFlags.branchFlag;

        String callStackKey = null;

        for (SnapshotListener listener : listeners) {
            lookup:
            {
                if (listener instanceof SnapshotManager3) {
                    callStackKey = ((SnapshotManager3) listener).getSnapshotGuid(configId);
                    if (!pi) {
                        break lookup;
                    }
                }

                if (listener instanceof OnDemandSnapshotPolicy) {
                    callStackKey = ((OnDemandSnapshotPolicy) listener).getNameById(configId);
                }
            }

            // && binds tighter than ||, so the loop stops on a non-null key while branchFlag is
            // clear, and always after the first listener while it is set.
            if (callStackKey != null && !pi || pi) {
                break;
            }
        }

        return callStackKey;
    }

    /**
     * Forwards to the transport's checkAndRun so pending reports are processed on demand.
     */
    public void flushReports() {
        snapshotTransport.checkAndRun();
    }

    /**
     * True only while an attached snapshot exists and has not yet finished.
     */
    public boolean isSnapshotInProgress(TransactionContext5 tc) {
        Snapshot snapshot = tc.getSnapshot();
        return snapshot != null && !snapshot.isFinished();
    }

    /**
     * Returns the dispatcher's acceptance result unchanged.
     */
    public boolean submitSnapshot(Snapshot snapshot) {
        boolean b = snapshotManager.submitSnapshot(snapshot);

        return b;
    }

    // Strings are kept masked; the first step flips the only char of one-char strings.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Arrays of any other length pass through unchanged, so only single-character entries get
        // this extra flip before decode.
        if (chars.length == 1) {
            chars[0] ^= 0x11;
        }
        return chars;
    }

    // Unmasks with a five-key rotating XOR.
    private static String decode(char[] chars) {
        // Works in place on the given array; the key repeats every five positions, for example
        // index 7 gives 7 % 5 = 2 and key 11. The result is interned, so equal entries share one
        // String instance.
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char current = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (current ^ key);
        }
        return new String(chars).intern();
    }

    // proxy: a language agent's request for which a continuing snapshot was counted (evaluateSnapshotPolicy) ended
    // without sending one (RequestInfoRegistry.reportInfo): the snapshot it held in progress is given back.
    public void submitSnapshot(boolean counted) {
        // A false argument does nothing; true sets the current mode's depth to -1 through
        // setDepth.
        if (counted) {
            callStackState.setDepth(-1);
        }
    }
};
