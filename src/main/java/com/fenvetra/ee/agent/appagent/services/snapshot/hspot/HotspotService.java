/*
 * Runs the hotspot snapshot feature: it keeps the SnapshotIndex that maps method indices to class
 * and method names, the tracked business transaction ids, and the handles of periodic tasks. start
 * builds the call-graph task, binds the shared interceptor and creates the HotspotSnapshotManager.
 * startCollection then starts that manager and the flush schedule, and stopCollection flushes and
 * tears them down. Frames registered through onMethodEntry are what
 * HotspotCollector.buildCallGraph and the exit callbacks later resolve. As a config Observer, it
 * re-evaluates the 120-second snapshot timer on each reported change.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCallGraphTask;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSink;
import com.fenvetra.ee.agent.appagent.services.snapshot.BoundedSnapshotCache;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The hotspot service.
 */
public class HotspotService implements HotspotSink, Observer {

    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Created in start, so startCollection, stopCollection, onExitPoint and suspendTracking all
     * need start to have run first.
     */
    private HotspotSnapshotManager exitRecorder;

    private final InstrumentationContext instrumentationContext;
    private final ServiceContext serviceContext;

    /**
     * Ids of transactions that went over the call limit. trackId fills it and suspendTracking
     * clears it; it is separate from idSet.
     */
    private final Set<Long> trackedIds = CollectionUtils2.createSet(new Long[0]);
    /**
     * Holds DiagnosticMode.enabled as saved by suspendTracking, for resumeTracking to restore.
     */
    private boolean wasEnabled = false;
    /**
     * Holds the ids supplied through setTrackedIds, guarded by its own read/write lock.
     */
    private final LockedIdSet idSet = new LockedIdSet();
    /**
     * Single frame index shared by registration, lookups, exit callbacks and call-graph building.
     */
    private final SnapshotIndex frameResolver = new SnapshotIndex(this);

    boolean observerFlag;

    EnvironmentInfo scheduler;
    SnapshotTask timerTask;

    /**
     * Compared against SnapshotService's backoff in checkSnapshotLimit; other classes in the
     * package reach it through counterOf.
     */
    private final Counter counter = new SimpleCounter(0);

    ScheduledTask timerHandle;

    /**
     * Becomes true once the LockedCounter has run, after which schedulePeriodicTask skips it.
     */
    private volatile boolean running;

    private final SnapshotSink snapshotStore;

    private SnapshotCallGraphTask callGraphTask;

    /**
     * Null while no call-graph flush is scheduled.
     */
    private volatile ScheduledTask flushHandle;

    public HotspotService(InstrumentationContext instrumentationContext, ServiceContext serviceContext) {
        this.instrumentationContext = instrumentationContext;
        this.serviceContext = serviceContext;
        // The scheduler must be set before updateSchedule, which may schedule the timer on it.
        this.scheduler = AgentConfiguration.getScheduler();
        this.snapshotStore = new BoundedSnapshotCache();
        this.updateSchedule();
        // After registering, each config change calls update, which re-runs updateSchedule.
        SnapshotService.addConfigObserver(this);
    }

    public void onData(ConfigData data) {
    }

    public String getOutputPath() {
        IConfigurationChannel configChannel = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel();
        // Null until the configuration channel exists and reports the agent as initialized and
        // enabled.
        return configChannel != null && configChannel.isInitializedAndAgentEnabled() ? this.serviceContext.getRuntimeDirectory() + File.separator + MESSAGES[3]
                : null;
    }

    public String getNodeOutputPath() {
        String name = this.getComponentPath();
        IConfigurationChannel configChannel = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel();
        // getComponentPath returns null when the channel is missing, so the null check also keeps
        // configChannel from being dereferenced while absent.
        return name == null ? null : name + configChannel.getComponentNodeName() + MESSAGES[7];
    }

    public String getComponentPath() {
        IConfigurationChannel configChannel = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel();
        if (configChannel != null && configChannel.isInitializedAndAgentEnabled()) {
            String name = MESSAGES[6] + configChannel.getComponentName() + "";
            return name;
        }
        return null;
    }

    public void onConfigChanged() {
        // Runs the periodic task when diagnostic mode is on or instrumentation is not yet ready;
        // repeats are ignored by schedulePeriodicTask.
        if (DiagnosticMode.enabled || !this.instrumentationContext.isReady()) {
            this.schedulePeriodicTask();
        }

    }

    /**
     * Must run before startCollection, because it creates the call-graph task and the exit
     * recorder that startCollection uses.
     */
    public void start(SnapshotService2 snapshotService) {
        this.callGraphTask = new SnapshotCallGraphTask(snapshotService, this, this.snapshotStore);
        initInterceptors();
        this.exitRecorder = new HotspotSnapshotManager(this.instrumentationContext, this, this.scheduler);
    }

    public void startCollection() {
        HotspotConfig.initialize();
        this.exitRecorder.start();
        // Flushing is scheduled only once and not at all when the agent context disables
        // scheduling. It first runs after 20 seconds and then every 10 seconds.
        if (this.flushHandle == null && !AgentContext.getInstance().isSchedulingDisabled()) {
            this.flushHandle = this.scheduler.schedule(this.callGraphTask, 20000L, 10000L,
                AgentTimeUnit.MILLISECONDS);
        }
        this.schedulePeriodicTask();
        LOG.info(MESSAGES[5]);
    }

    private void schedulePeriodicTask() {
        // The LockedCounter runs synchronously on the calling thread, and setting running
        // afterwards makes later calls do nothing.
        if (!this.running) {
            (new LockedCounter(this)).run();
            this.running = true;
        }

    }

    public void stopCollection() {
        // Pending data goes to the registry before the recorder stops.
        this.exitRecorder.flushToRegistry(true);
        this.exitRecorder.stop();
        // The schedule is cancelled and removed, and the cached snapshots cleared, only when a
        // flush schedule exists and scheduling is enabled.
        if (this.flushHandle != null && !AgentContext.getInstance().isSchedulingDisabled()) {
            this.flushHandle.cancel(false);
            this.flushHandle = null;
            this.scheduler.remove(this.callGraphTask);
            this.snapshotStore.clear();
        }
        LOG.info(MESSAGES[17]);
    }

    public boolean isEnabled() {
        return DiagnosticMode.enabled;
    }

    public Set<Long> getTrackedIds() {
        // Returns a copy, so callers can iterate without holding the set's lock.
        return this.idSet.copyIds();
    }

    public void setTrackedIds(Set<Long> ids) {
        // Adds to the ids already held; nothing is removed and repeats are ignored.
        this.idSet.addAllIds(ids);
    }

    public boolean isTracked(long btId) {
        // True only when diagnostic mode is on and the id came through setTrackedIds.
        return this.isEnabled() && this.idSet.containsId(Long.valueOf(btId));
    }

    public void onMethodEntry(String className, String methodName, int index) {
        // Only indices of zero or below are registered; a positive index is logged as a warning
        // and dropped.
        if (index > 0) {
            LOG.warn(MESSAGES[11] + className + "" + methodName + MESSAGES[9]
                + index);
        } else {
            // Converts slash-separated names to dotted form, so a/b/Foo is stored as a.b.Foo.
            className = className.replace('/', '.');
            boolean isNew = this.frameResolver.put(index, className, methodName);
            // With debug logging on, a newly added frame logs one message and an already known
            // frame logs another.
            if (LOG.isDebugEnabled()) {
                if (isNew) {
                    LOG.debug(MESSAGES[13] + className + "" + methodName + MESSAGES[10] + index + MESSAGES[12]);
                    if (!AgentFlags.flowFlag) {
                    	return;
                    }	// enforce the if/else bypassed the second debug message block
                }
                LOG.debug(MESSAGES[14] + className + "" + methodName + MESSAGES[8]);
            }

        }
    }

    public void onMethodExit(String className, String methodName, int index) {
    }

    /**
     * Wraps the collector's graph in a CallGraph. When any recorded id has no frame the collector
     * returns null, and that null is passed on.
     */
    public CallGraph buildCallGraph(HotspotCollector hotspot, SnapshotExitCall[] exitCalls) {
        HotspotCallGraph hotspotCallGraph = hotspot.buildCallGraph(this.frameResolver, exitCalls);
        if (hotspotCallGraph == null) {
            return null;
        } else {
            CallGraph callGraph = new CallGraph();
            callGraph.setHotspotCallGraph(hotspotCallGraph);
            return callGraph;
        }
    }

    public HotspotSnapshotManager getExitRecorder() {
        return this.exitRecorder;
    }

    public int getCallCount() {
        // Reports the frame index's highest index, not a per-transaction count.
        return this.frameResolver.getMaxIndex();
    }

    public void onExitPoint(int index) {
        // A known frame's class and method go to the exit recorder; an unknown index is only
        // logged.
        HotspotThreshold entry = this.frameResolver.get(index);
        if (entry != null) {
            this.exitRecorder.addClassMethods(entry.className, entry.methodName);
            if (!AgentFlags.flowFlag) {
                return;
            }
        }
        LOG.warn(MESSAGES[4] + index);

    }

    public void onExitError(int index, short error) {
        // Logs the frame together with the error code, or logs an error naming the index when no
        // frame is registered.
        HotspotThreshold entry = this.frameResolver.get(index);
        if (entry != null) {
            LOG.warn(MESSAGES[2] + entry.className + "" + entry.methodName
                + MESSAGES[1] + error);
            if (!AgentFlags.flowFlag) {
                return;
            }
        }
        LOG.error(MESSAGES[0] + index);

    }

    public boolean isIdTracked(long btId) {
        // The reverse of isTracked: with diagnostic mode off every id counts as tracked, and with
        // it on only ids added by trackId do.
        return !this.isEnabled() || this.trackedIds.contains(btId);
    }

    public void trackId(long btId, String name) {
        // Set.add returns false for a repeated id, so each id is logged once.
        if (this.trackedIds.add(btId)) {
            LOG.warn(MESSAGES[16] + btId + MESSAGES[15] + name + "");
        }

    }

    public void suspendTracking() {
        // Should be paired with one resumeTracking. A second call before resuming saves the
        // already cleared flag, so resume would leave diagnostic mode off.
        this.wasEnabled = DiagnosticMode.enabled;
        DiagnosticMode.enabled = false;
        this.trackedIds.clear();
        this.exitRecorder.clearMethodsByClass();
    }

    public void resumeTracking() {
        DiagnosticMode.enabled = this.wasEnabled;
    }

    public HotspotThreshold lookupFrame(String className, String methodName) {
        return this.frameResolver.find(className, methodName);
    }

    public HotspotThreshold lookupFrame(int index) {
        return this.frameResolver.get(index);
    }

    public boolean registerFrame(int index, String className, String methodName) {
        return this.frameResolver.put(index, className, methodName);
    }

    boolean checkSnapshotLimit() {
      boolean b = AgentFlags.flowFlag;
      boolean result = false;
      // With a positive backoff, a sample is kept while the counter is at or below it. For
      // example, backoff 5 with counter 3 gives true, while counter 6 resets the counter to 0 and
      // gives false. A backoff of zero or less gives true.
      int backoff = SnapshotService.getBackoff();
      int counterValue = this.counter.get();
      if (backoff > 0) {
        // determine if we still want to record this sample
        if (counterValue <= backoff) {
          result = true;
          if (! b)
            return result;
        }
        // reset the snapshot counter
        this.counter.set(0);
        if (! b)
          return result;
      }
      result = true;
      return result;
    }

    public synchronized void markDirty() {
        // Uses the same lock on this object as updateSchedule.
        this.observerFlag = true;
    }

    private void updateSchedule() {
        // The flag is read outside the lock, but the lock covers creating and cancelling the
        // timer, so concurrent updates cannot schedule two timers.
        boolean isSnapshotEnabled = SnapshotService.isStitchingEnabled();
        synchronized (this) {
          if (isSnapshotEnabled && this.timerTask == null) {
          	this.timerTask = new SnapshotTask(this);
          	// Runs every 120 seconds after an initial 120-second delay.
          	this.timerHandle = this.scheduler.scheduleAtFixedRate(this.timerTask, 120L, 120L, AgentTimeUnit.SECONDS);
          	if (AgentFlags.flowFlag) return;
          }
          // Turning stitching off cancels the timer and clears both fields, so a later enable
          // schedules a fresh task.
          if (!isSnapshotEnabled && this.timerTask != null && this.timerHandle != null) {
	          this.timerHandle.cancel(false);
	          this.timerHandle = null;
	          this.timerTask = null;
	      	}
        }
    }

    boolean isSnapshotEnabled() {
        return SnapshotService.isStitchingEnabled();
    }

    public void update(Observable o, Object arg) {
        this.updateSchedule();
    }

    static {
        // Created once at class initialization, so every service instance binds the same
        // interceptor.
        boundInterceptor = new BoundHotspotInterceptor();
    }

    public static void initInterceptors() {
        // The same instance goes to both boot registries, and the cast requires it to be an
        // AFastMethodInterceptor as well.
        HotspotInterceptorDelegatorBoot.bindInterceptor(boundInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance((AFastMethodInterceptor)boundInterceptor);
    }

    public SnapshotSink getSnapshotStore() {
        return this.snapshotStore;
    }

    /**
     * These static accessors give other classes in the package access to this service's private
     * fields.
     */
    static HotspotSnapshotManager exitRecorderOf(HotspotService service) {
        return service.exitRecorder;
    }

    static SnapshotIndex frameResolverOf(HotspotService service) {
        return service.frameResolver;
    }

    static Counter counterOf(HotspotService service) {
        return service.counter;
    }

    static Logger getLogger() {
        return LOG;
    }

    private static final IHotspotInterceptor boundInterceptor;

    final static int MAX_ENTRIES = 80;

    /**
     * A char literal whose numeric value is 20000.
     */
    final static int SCHEDULE_PERIOD = '\u4e20';

	private static final String[] MESSAGES = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))	,
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
	};

    /**
     * Applies an extra XOR only to single-character inputs before decodeString.
     */
    private static char[] decodeChars(String toDecode)
    {
      char[] encodedChars = toDecode.toCharArray();
      if (encodedChars.length == 1) {
        encodedChars[0] = (char) (encodedChars[0] ^ 0x3a);
      }
      return encodedChars;
    }

    /**
     * XORs each character in place with one of five key values chosen by its position modulo 5,
     * then interns the string.
     */
    private static String decodeString(final char[] encodedChars)
    {
      int i = 0;
      final char[] charArray = encodedChars;
      for (int length = encodedChars.length; i < length; ++i) {
        final char[] array = charArray;
        final int n = i;
        final char c = array[n];
        int n2;
        switch (i % 5) {
          case 0:
            n2 = 122;
            break;
          case 1:
            n2 = 95;
            break;
          case 2:
            n2 = 112;
            break;
          case 3:
            n2 = 101;
            break;
          default:
            n2 = 58;
        }
        array[n] = (char) (c ^ n2);
      }
      return new String(charArray).intern();
    }

}
