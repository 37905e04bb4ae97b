/*
 * Static entry point for memory monitoring of collections. init() must run first: it sets up the
 * collection rules, a MemoryCalculator with any limits stored earlier, the stats, the
 * ObjectMemoryMonitor handler and the options, and only then sets initialized, which start,
 * startDeferred, suspend, stop and the track methods check. start() marks the monitor active,
 * starts rules, stats and handler, takes the handler's CollectionTracker and schedules
 * EnableMonitorTask; the track methods forward objects to that tracker while idle is false. stop()
 * tears this down, and resume() reactivates only while a tracker is held.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryStats;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitorOptions;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryMonitor {
    private static final Logger monitorLogger = Logger.getLogger( xorDecode(toXorChars("")) ); //$NON-NLS-1$
    private static final Logger calcLogger = Logger.getLogger( xorDecode(toXorChars("")) ); //$NON-NLS-1$
    private static final Logger eventLogger = Logger.getLogger( xorDecode(toXorChars("")) ); //$NON-NLS-1$
    static ObjectMemoryMonitor handler = null;
    private static MonitorOptions options = null;

    public static int defaultCountLimit = 30;
    public static int countLimit = defaultCountLimit;
    public static int maxSizeMb = 5;
    /**
     * Computed once at class load: 5 * 1024 * 1024 = 5242880; assigning maxSizeMb later does not
     * change it.
     */
    public static int maxSizeBytes = maxSizeMb * 1024 * 1024;
    public static int defaultSampleSize = 500;
    public static int sampleSize = defaultSampleSize;
    public static volatile boolean enabled = false;
    public static volatile boolean paused = false;
    public static volatile int defaultInterval = 30;
    /**
     * start() multiplies it by 60 for the EnableMonitorTask delay in seconds and also passes it to
     * handler.start.
     */
    public static volatile int interval = defaultInterval;
    static MemoryCalculator memoryCalculator;
    /**
     * Starts true; start and resume clear it, suspend and stop set it, and every track method
     * returns early while it is true.
     */
    public static AtomicBoolean idle = new AtomicBoolean(true);

    static volatile boolean initialized = false;
    
    // deferred memory limit application state
    private static int pendingCountLimit = 0;
    /**
     * Like pendingCountLimit, held until init() and applied there only when above zero.
     */
    private static int pendingSizeLimit = 0;
    /**
     * settled, running and completed together decide isReady(); start clears settled and
     * completed, and EnableMonitorTask or stop sets settled again.
     */
    private static volatile boolean settled = false;
    private static volatile boolean running = false;
    private static volatile boolean completed = false;
    
    public static volatile int itemLimit = 1000;
    /**
     * The delay in seconds used by startDeferred.
     */
    public static volatile int ageLimit = 300;
    
    static final ArrayList<ArrayList<CollectionEntry>> batches = new ArrayList(1);
    private static CommonServices commonServices = null;
    private static MemoryStats memoryStats = null;
    private static final String[] messages = new String[] {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
    private static CollectionTracker collectionTracker;
    private static ScheduledTask scheduler;
    
    public static void init(Instrumentation instrumentation, CommonServices commonServices, InstrumentationContext icontext, String[] classNames, String[] interfaceNames) {
        MemoryMonitor.commonServices = commonServices;
        MemoryCollectionRules.init(icontext, classNames, interfaceNames);
        // The calculator exists before the pending limits are applied, so limits set earlier
        // through setCountLimit or setSizeLimit take effect here.
        memoryCalculator = new MemoryCalculator(instrumentation, new ConfigLogListener(calcLogger),
                MemoryCalculatorFactory.CalculatorType.ADVANCED, null, null);
        if (pendingCountLimit > 0) memoryCalculator.setCountLimit(pendingCountLimit);
        if (pendingSizeLimit > 0) memoryCalculator.setSizeLimit(pendingSizeLimit);
        MemoryMonitor.memoryStats = new MemoryStats();
        MemoryMonitor.handler = new ObjectMemoryMonitor(MemoryMonitor::resumeIfEnabled);
        MemoryMonitor.options = new MonitorOptions();
        // Set last, so a method gated on initialized sees every field above already assigned.
        MemoryMonitor.initialized = true;
    }
    
    public static MonitorOptions getOptions() {
        return options;
    }

    public static MemoryStats getMemoryStats() {
        return memoryStats;
    }
    
    private static void clearState() {
        
    }
    
    private static void logSettings() {
        monitorLogger.info( messages[1] + countLimit + messages[3] );
        // Integer division runs before the float cast, so 5242880 bytes prints 5.0 while 1.5 MiB
        // would print 1.0.
        monitorLogger.info( messages[8] + (float) (maxSizeBytes/(1024*1024)) + messages[0] );
        monitorLogger.info( messages[7] + interval + messages[2] );
        monitorLogger.info( messages[5] + itemLimit + "" );
        monitorLogger.info( messages[4] + ageLimit + messages[6] );
    }
    
    public static boolean isReady() {
        // Not running means ready; while running both flags must be true, and completed is set
        // only in stop(), which also clears running, so from start() until stop() this returns
        // false.
        return running ? settled && completed : true;
    }
    
    public static void setCountLimit(int countLimit) {
        // With a calculator the limit is applied at once and not stored, unless
        // AgentFlags.branchFlag is set, in which case it is also kept in pendingCountLimit.
        if (memoryCalculator != null) {
            memoryCalculator.setCountLimit(countLimit);
            if (!AgentFlags.branchFlag) return;
        }
        pendingCountLimit = countLimit;
    }
    
    public static void setSizeLimit(int sizeLimit) {
        // Same pattern as setCountLimit, for the size limit.
        if (memoryCalculator != null) {
            memoryCalculator.setSizeLimit(sizeLimit);
            if (!AgentFlags.branchFlag) return;
        }
        pendingSizeLimit = sizeLimit;
    }
    
    public static void flushPending() {
        MemoryCollectionRules.stop();
    }

    public static void start() {
        if (!initialized) {
            monitorLogger.warn(messages[12]);
            return;
        }
        idle.set(false);
        String msg = messages[13];
        monitorLogger.info(msg);
        emitEvent(msg);
        logSettings();
        running = true;
        clearState();
        MemoryCollectionRules.start();
        memoryStats.start();
        // Together with running set above, clearing these makes isReady false from here on.
        settled = false;
        completed = false;
        handler.start(interval, interval, true);
        // Taken from the handler after handler.start; resume and the track methods use this field,
        // and stop closes it.
        collectionTracker = handler.getSampler();
        // The delay is interval minutes in seconds, e.g. 30 * 60 = 1800 s; the handle replaces any
        // earlier one in scheduler, such as the one startDeferred stored.
        scheduler = AgentConfiguration.getScheduler().schedule(new EnableMonitorTask(), interval * 60L, AgentTimeUnit.SECONDS);
    }

    /** Starts monitoring after ageLimit seconds. */
    public static void startDeferred() {
        if (!initialized) {
            monitorLogger.warn(messages[12]);
            return;
        }
        // This handle is overwritten once start runs and schedules EnableMonitorTask.
        scheduler = AgentConfiguration.getScheduler().schedule(MemoryMonitor::start, ageLimit, AgentTimeUnit.SECONDS);
    }

    /** Stops tracking until resume(); what is tracked stays. */
    public static void suspend() {
        if (!initialized) return;
        idle.set(true);
        memoryStats.stop();
    }

    /** The monitoring was paused by property: no new collections are captured. */
    public static void onPaused() {
        if (initialized) {
            MemoryCollectionRules.disableCapture();
        }
    }
    
    public static void stop() {
        // Returns at once when not initialized or already idle; a suspended monitor is idle, so
        // stop does nothing until it is resumed.
        if (!initialized || idle.get()) return;
        if (!idle.get()) {
            MemoryCollectionRules.stop();
            settled = true;
            running = false;
        }
        idle.set(true);
        memoryStats.stop();
        ObjectMonitorService.getCollectionTracker().reset();
        if (null != scheduler) {
            // completed is set only when a handle was held; isReady is true either way because
            // running was cleared above.
            scheduler.cancel(true);
            scheduler = null;
            completed = true;
        }
        if (collectionTracker != null) {
            // Closing cancels the tracker's repeating tasks; nulling the field makes resume()
            // return early until the next start().
            collectionTracker.close();
            collectionTracker = null;
        }
        CollectionRegistry.getInstance().clear();
        synchronized (batches) {
            batches.clear();
        }
        handler.stop();
        ObjectMonitorService.getMemoryService().purgeCollections();
        String msg = messages[10];
        monitorLogger.info(msg);
        emitEvent(messages[11]);
    }
    
    public static void resumeIfEnabled() {
        // Resumes only when ObjectMonitorConfig reports monitoring enabled; init hands this method
        // to the handler as its callback.
        if (ObjectMonitorConfig.isEnabled()) {
            resume();
        }
    }
    
    /** Resumes the tracking that suspend() stopped; a monitor stopped or never started stays idle. */
    public static void resume() {
        // Unlike suspend(), this does not check initialized; the null tracker guard covers the
        // unstarted case.
        if (collectionTracker == null) return;
        idle.set(false);
        String msg = messages[15];
        monitorLogger.info(msg);
        memoryStats.start();
        emitEvent(messages[14]);
    }

    public static void shutdown() {
        // Just stop(), with the same early return when idle.
        stop();
    }

    public static void trackObject(Object obj) {
        if (!AgentContext.getInstance().isEnabled()) return;
        // Three gates in order: the agent context must be enabled, init() must have run, and the
        // monitor must not be idle.
        if (!initialized || idle.get()) return;
        collectionTracker.track(obj);
    }

    public static void trackObject(Object obj, String category) {
        if (!AgentContext.getInstance().isEnabled()) return;
        if (!initialized || idle.get()) return;
        // The category argument is not passed on; this behaves like trackObject(Object).
        collectionTracker.track(obj);
    }

    public static void trackReference(Object obj) {
        if (!AgentContext.getInstance().isEnabled()) return;
        if (!initialized || idle.get()) return;
        collectionTracker.track(obj);
    }

    public static void trackReference(Object key, String category) {
        if (!AgentContext.getInstance().isEnabled()) return;
        if (!initialized || idle.get()) return;
        collectionTracker.track(key);
    }
    
    public static String getStackTraceString() {
        boolean sw = AgentFlags.branchFlag;
        final StringBuffer stack = new StringBuffer();
        final StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        // One line per frame from Thread.getStackTrace, each ending in a newline; when branchFlag
        // is set, the loop stops after the first frame.
        for (final StackTraceElement ste : stes) {
            stack.append(ste).append("\n");
            if (sw) break;
        }
        return stack.toString();
    }
    
    private static void emitEvent(String msg) {
        // INFO event of type MEMORY with an empty detail map and the current time; commonServices
        // comes from init(), so this relies on init having run.
        AgentEventData event = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY, Collections.emptyMap(), msg);
        event.setSubType(messages[9]);
        commonServices.publishEvent(event);
    }
    
    static boolean setSettled(boolean flag) {
        // Returns the stored value; EnableMonitorTask uses it to mark the monitor settled.
        return settled = flag;
    }
    
    static Logger getLogger() {
        return monitorLogger;
    }
    
    static void reportMessage(String value) {
        emitEvent(value);
    }
    
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        // Only a one-char string gets the extra XOR with 53 before xorDecode; other lengths pass
        // through unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 53);
        }
        return chars;
    }
    
    private static String xorDecode(char[] encoded) {
        // Each char is XORed in place with the key char at index i modulo 5 and the result is
        // interned; every logger name and message above goes through this.
        char[] key = new char[]{72, 6, 63, 85, 53};
        for (int i = 0, j = encoded.length; i < j; i++) {
            encoded[i] = (char) (encoded[i] ^ key[i % key.length]);
        }
        return new String(encoded).intern();
    }
}
