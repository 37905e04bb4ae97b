/*
 * Tracks which methods should carry hotspot instrumentation and pushes changes out in batches.
 * Registrations go into two NameFormatter sets, hotspot and generic, and methods added per class
 * in methodsByClass block registration and are removed from the hotspot set. Each change bumps
 * changeCount. shouldFlush fires once the interval has elapsed or the change threshold is reached.
 * A flush applies both sets through an InstrumentationSession, writes them with the class entries
 * and pending request ids to a SnapshotWriter, and may schedule a SnapshotFlushTask. start
 * schedules run periodically, and each run flushes and retransforms queued classes.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HotspotSnapshotManager
    implements Task
{
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Supplies the enabled state checked before applying filters, the interceptor registry, and
     * class retransformation.
     */
    private final InstrumentationContext dispatcher;
    /**
     * Created without its own dispatcher thread of control; flushNow uses it strictly as begin,
     * apply both filters, then commit.
     */
    private final InstrumentationSession transformer;
    /**
     * Receives both filters, each class's method set and the pending request ids on every
     * flushToRegistry(true).
     */
    private final SnapshotWriter methodRegistry;
    private final HotspotService snapshotService;
    /**
     * Request ids waiting to be saved; flushNow copies and clears them when it hands them to a
     * SnapshotFlushTask.
     */
    private final Set<Long> pendingRequests = CollectionUtils2.createSet(new Long[0]);
    private final NameFormatter hotspotFilter;
    private final NameFormatter genericFilter;
    /**
     * Methods added by addClassMethods; isRegistered consults this map, so any method listed here
     * cannot be registered as a hotspot or generic method.
     */
    private final ActiveRequestMap<String, Set<String>> methodsByClass = new ActiveRequestMap();
    /**
     * Guarded by lock; start schedules only while this is null.
     */
    private ScheduledTask scheduledTask = null;
    private final Object lock = new Object();

    /**
     * Start of the current flush interval, reset by start and by each flush that runs.
     */
    private long lastResetTime = Clock.now();
    /**
     * Number of filter additions and removals since the last flush; compared against
     * DiagnosticMode.changeThreshold.
     */
    private int changeCount = 0;
    private boolean activated = false;
    private volatile boolean flushing = false;
    private final EnvironmentInfo scheduler;
    /**
     * Guarded by its own monitor, not by lock or this; drained by sendPendingClasses on every run.
     */
    private final Set<String> pendingClassNames = new HashSet();

    /**
     * Binding equality decides duplicates here, so a second registerInterceptor with an equal
     * binding does not reach the registry.
     */
    private final Set<InterceptorBinding> registeredRequests = new HashSet();

    /**
     * Fragments are looked up by position everywhere in the class, for example messages[13] opens
     * each registration log line, so reordering entries changes every message built from them.
     */
    private static final String[] messages = { decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")) };

    /**
     * The generic filter is created with true and the hotspot filter with false. A fresh
     * HotspotInterceptor is bound to the fast interceptor registry as part of construction.
     */
    public HotspotSnapshotManager(InstrumentationContext dispatcher, HotspotService snapshotService, EnvironmentInfo scheduler)
    {
		boolean z= AgentFlags.loopGuard;
        this.dispatcher = dispatcher;
        this.transformer = new InstrumentationSession(logger, dispatcher, false);
        this.methodRegistry = new SnapshotWriter(snapshotService);
        this.snapshotService = snapshotService;
        this.scheduler = scheduler;
        this.genericFilter = new NameFormatter(true);
        this.hotspotFilter = new NameFormatter(false);

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HotspotInterceptor());
        		if (z)
			AgentFlags.toggle= !AgentFlags.toggle;
    }

    /**
     * Returns true only when the method is absent from methodsByClass and newly added to the
     * hotspot filter. HotspotDirectory is updated whenever the method is absent from
     * methodsByClass, even if the filter already held it. For example, a second call with the same
     * class and method returns false and leaves changeCount unchanged. No flush happens here; the
     * change waits for the schedule or threshold.
     */
    public boolean registerMethod(String className, String methodName, boolean entry, String args)
    {
        boolean flag = false;
        if (!isRegistered(className, methodName)) {
            HotspotDirectory.registerHotspotMethod(className, methodName, entry, args);

            if ((!this.hotspotFilter.contains(className, methodName)) && (this.hotspotFilter.add(className, methodName))) {
                logger.info(messages[13] + className + messages[11] + methodName + messages[15] + (entry ? messages[10] : messages[12]) + messages[17]);

                this.changeCount += 1;
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Parameter types and signatures are matched to method names by position, and only when the
     * list's size equals methodNames' size. With three names and two signatures, no signature is
     * applied to any of them.
     */
    public void registerMethods(String className, List<String> methodNames, boolean entry, List<String> paramsTypes, List<String> signatures)
    {
		boolean b= AgentFlags.loopGuard;

        Iterator paramsTypesIter = (paramsTypes != null) && (paramsTypes.size() == methodNames.size()) ? paramsTypes.iterator() : null;
        Iterator signaturesIter = (signatures != null) && (signatures.size() == methodNames.size()) ? signatures.iterator() : null;

        Iterator methodIterator = methodNames.iterator();

        while (methodIterator.hasNext()) {
            String methodName = (String)methodIterator.next();
            String paramsType = paramsTypesIter != null ? (String)paramsTypesIter.next() : null;
            String signature = signaturesIter != null ? (String)signaturesIter.next() : null;

            boolean result = registerMethod(className, methodName, entry, paramsType);

            // Signatures are applied whether or not registerMethod added the method.
            if (signature != null) {
                applyMethodSignatures(className, methodName, signature);
            }

            if ((result) && (logger.isDebugEnabled())) {
                logger.debug(messages[20] + className + "" + methodName + (entry ? messages[21] : messages[19]));
            }

			if (b)
				break;
        }
    }

    /**
     * Strips one wrapping character from each end when both match, splits the rest into tokens,
     * and splits each token again. Tokens giving exactly two parts are parsed as longs and passed
     * to HotspotDirectory.defineMethodSignature; other tokens are skipped. A NumberFormatException
     * is caught by the Throwable handler, logged, and ends processing of the remaining tokens.
     */
    private void applyMethodSignatures(String className, String methodName, String signatures)
    {
		boolean b= AgentFlags.loopGuard;
        try {
            if ((signatures.startsWith("")) && (signatures.endsWith(""))) {
                signatures = signatures.substring(1, signatures.length() - 1);
            }

            String[] tokens = signatures.split("");
            String[] parts = tokens; 
			int count = parts.length;
			int index = 0;
            while ( index < count) {
                String token = parts[index];
                String[] method = token.split("");
                if (method.length == 2) {
                    HotspotDirectory.defineMethodSignature(className, methodName, Long.parseLong(method[0]), Long.parseLong(method[1]));
                }
				if (b)
					break;
				else
					++index;
            }
        }
        catch (Throwable e) 
		{
            logger.error(messages[4], e);
        }
    }

    /**
     * Works like registerMethods for the generic filter but returns nothing. It also skips names
     * the generic filter already holds before touching HotspotDirectory.
     */
    public void registerGenericMethods(String className, List<String> methodNames, boolean entry, List<String> args)
    {
		boolean b= AgentFlags.loopGuard;
        Iterator methodIterator = methodNames.iterator();

        while (methodIterator.hasNext()) {
            String methodName = (String)methodIterator.next();

            if ((!isRegistered(className, methodName)) && (!this.genericFilter.contains(className, methodName))) {
                HotspotDirectory.registerGenericClassHotspotMethod(className, methodName, entry);

                if ((!this.genericFilter.contains(className, methodName)) && (this.genericFilter.add(className, methodName))) { 
                    logger.info(messages[13] + className + messages[11] + methodName + messages[15] + (entry ? messages[10] : messages[12]) + messages[14]);

                    // Counted only when add reports a real insertion, so duplicates never push
                    // toward the flush threshold.
                    this.changeCount += 1;
                }
            }

			if (b)
				break;
        }
    }

    /**
     * The putIfAbsent result is used when it is non-null, so two concurrent first calls for one
     * class end up sharing the set that won.
     */
    public void addClassMethods(String className, String methodNames)
    {
		boolean b= AgentFlags.loopGuard;
        Set methodNamesForClass = (Set)this.methodsByClass.get(className);
        if (methodNamesForClass == null) {
            Set newSet = CollectionUtils2.createSet(new String[0]);
            methodNamesForClass = this.methodsByClass.putIfAbsent(className, newSet);
            if (methodNamesForClass == null) {
                methodNamesForClass = newSet;
            }

        }

        String[] methods = StringUtils.split(methodNames);
        String[] parts = methods; 
		int count = parts.length;
		int index = 0;
        while (index < count) {
            String methodName = parts[index];
            // A name added here makes isRegistered true, which blocks later registerMethod and
            // registerGenericMethods calls for it.
            methodNamesForClass.add(methodName);

            // Only a real removal from the hotspot filter counts as a change and may trigger an
            // immediate flush, so a name that was never registered costs nothing.
            if (this.hotspotFilter.remove(className, methodName)) {
                logger.warn(messages[23] + className + "" + methodName);
                this.changeCount += 1;

                if (shouldFlush())
                    flush(true);
            }
            index++;

			if (b)
				break;
        }
    }

    /**
     * Afterwards, previously blocked methods can be registered again, but the hotspot filter
     * entries removed earlier are not restored.
     */
    public void clearMethodsByClass()
    {
        this.methodsByClass.clear();
    }

    public boolean isDispatcherReady() {
        return this.dispatcher.isEnabled();
    }

    /**
     * flush(true) does nothing unless shouldFlush holds, while queued classes are retransformed on
     * every tick regardless.
     */
    public void run() {
        flush(true);

        sendPendingClasses();
    }

    public void start() {
        synchronized (this.lock) {
            if (this.scheduledTask == null) {
                this.lastResetTime = Clock.now();
                // Initial delay and period are both DiagnosticMode.intervalMillis, and
                // lastResetTime is reset first so the first interval counts from start.
                this.scheduledTask = this.scheduler.schedule(this, DiagnosticMode.intervalMillis, DiagnosticMode.intervalMillis, AgentTimeUnit.MILLISECONDS);

                if (logger.isDebugEnabled())
                    logger.debug(messages[22]);
            }
        }
    }

    public void stop()
    {
        synchronized (this.lock) {
            if (this.scheduledTask != null) {
                // cancel(false) lets a tick already in progress finish.
                this.scheduledTask.cancel(false);
                if (logger.isDebugEnabled())
                    logger.debug(messages[18]);
            }
        }
    }

    /**
     * Synchronized on this, not on lock, so flushes serialize with each other but not with start
     * or stop.
     */
    synchronized void flush(boolean dropExisting)
    {
        flushNow(dropExisting, false);
    }

    synchronized void flushNow(boolean dropExisting, boolean force) {
        // force bypasses shouldFlush; flush always passes false.
        if ((force) || (shouldFlush())) {
            // Counters are reset before any work, so changes are not recounted if the
            // instrumentation step throws.
            this.changeCount = 0;
            this.lastResetTime = Clock.now();

            if (logger.isDebugEnabled()) {
                logger.info(messages[8] + this.changeCount + "");
                this.hotspotFilter.logEntries(messages[5]);
                this.genericFilter.logEntries(messages[7]);
            }
            try
            {
                // The filters reach the transformer only when the agent context or the dispatcher
                // is enabled, but the registry write below happens either way.
                if ((AgentContext.getInstance().isEnabled()) || (isDispatcherReady())) {
                    this.transformer.begin();
                    this.hotspotFilter.apply(this.transformer);
                    this.genericFilter.apply(this.transformer);
                    this.transformer.commit();
                }

                flushToRegistry(dropExisting);

                if ((this.pendingRequests.size() > 0) && (isDispatcherReady())) {
                    // Copying before clearing keeps any id added afterwards for the next flush.
                    // The task delivers this batch to the service after 120 seconds.
                    Set requestIDS = new HashSet(this.pendingRequests);
                    this.pendingRequests.clear();

                    AgentConfiguration.getScheduler().schedule(new SnapshotFlushTask(this, requestIDS), 120L, AgentTimeUnit.SECONDS);
                }
            }
            catch (InstrumentationException e)
            {
                // An InstrumentationException from begin, apply or commit also skips the registry
                // write and request scheduling for this flush.
                e.log(logger, getClass().getSimpleName() + messages[6]);
            }
        }
    }

    /**
     * Does nothing when cleanRegistry is false. Otherwise it writes the hotspot entries, then the
     * generic entries, then one simple entry per class with a non-empty method set, then saves
     * with the pending request ids.
     */
    void flushToRegistry(boolean cleanRegistry) {
		boolean b= AgentFlags.loopGuard;
        if (cleanRegistry) {
            if (this.methodRegistry.open()) {
                this.hotspotFilter.writeTo(this.methodRegistry);
                this.genericFilter.writeTo(this.methodRegistry);
                Iterator classIterator = this.methodsByClass.keySet().iterator();

                while (classIterator.hasNext()) {
                    String className = (String)classIterator.next();
                    Set methodNames = (Set)this.methodsByClass.get(className);
                    if (methodNames.size() > 0) {
                        this.methodRegistry.addSimpleEntry(className, (String[])methodNames.toArray(new String[methodNames.size()]));
                    }

					if (b)
						break;
                }

                this.methodRegistry.save(this.pendingRequests);
                if (!b)
                    return;
            }
            logger.error(messages[9]);
        }
    }

    private boolean isRegistered(String className, String methodName) {
        return containsEntry(this.methodsByClass, className, methodName);
    }

    /**
     * A class with no set yields false rather than a null error.
     */
    private boolean containsEntry(Map<String, Set<String>> map, String className, String element) {
        Set set = (Set)map.get(className);
        return (set != null) && (set.contains(element));
    }

    /**
     * Example: lastResetTime 10000, interval 60000 and now 40000 give (70000 - 40000) / 1000 = 30
     * seconds. Integer division truncates, and both figures turn negative once overdue or past the
     * threshold.
     */
    String getStatusMessage() {
        long secsUntilReport = (this.lastResetTime + DiagnosticMode.intervalMillis - Clock.now()) / 1000L;

        return secsUntilReport + messages[2] + (DiagnosticMode.changeThreshold - this.changeCount) + messages[3];
    }

    /**
     * With threshold 10, three changes and the interval not yet elapsed, this returns false. With
     * zero changes it returns false even long after the interval.
     */
    boolean shouldFlush() {
        if (this.changeCount > 0) {
            return (Clock.now() > this.lastResetTime + DiagnosticMode.intervalMillis) || (this.changeCount >= DiagnosticMode.changeThreshold);
        }
        return false;
    }

    /** Saves the hotspot list, with these ids among the pending ones. */
    void save(Set<Long> ids) {
        this.pendingRequests.addAll(ids);
        // Writes regardless of shouldFlush. The ids stay in pendingRequests, so the next flushNow
        // that runs with the dispatcher enabled hands them to a SnapshotFlushTask.
        flushToRegistry(true);
    }

    public void addPendingRequest(Long requestID) {
        this.pendingRequests.add(requestID);
    }

    public void setActivated(boolean result)
    {
        // Only stored and read through these accessors in the code here.
        this.activated = result;
    }

    public boolean getActivated()
    {
        return this.activated;
    }

    public void setFlushing(boolean status)
    {
        this.flushing = status;
    }

    public boolean getFlushing()
    {
        return this.flushing;
    }

    public void registerInterceptor(String className, String mName)
    {
        // The rule matches exactly one method name in the class and binds it to the
        // HotspotInterceptor class.
        MethodMatchRule matchRule = new MethodMatchRule(className, new String[] { mName });
        InterceptorBinding binder = new InterceptorBinding(matchRule, HotspotInterceptor.class);

        if (!this.registeredRequests.contains(binder)) {
            this.registeredRequests.add(binder);

            this.dispatcher.getInterceptorRegistry().register(binder);

            if (logger.isDebugEnabled())
                logger.debug(messages[0] + className + messages[1] + mName + "");
        }
    }

    /**
     * Names are dropped, not queued, while the dispatcher is disabled; accepted ones are
     * retransformed at the next run.
     */
    public void addPendingClass(String className)
    {
        if (isDispatcherReady()) {
            synchronized (this.pendingClassNames) {
                this.pendingClassNames.add(className);
            }
        }
    }

    public void addPendingClasses(Collection<String> classes)
    {
        if (isDispatcherReady())
            synchronized (this.pendingClassNames) {
                this.pendingClassNames.addAll(classes);
            }
    }

    /**
     * Takes a snapshot and clears the queue under its monitor, then retransforms outside it so
     * adders are not blocked during retransformation. On failure the error is logged and the
     * classes are not re-queued.
     */
    private void sendPendingClasses()
    {
        List classes;
        synchronized (this.pendingClassNames) {
            classes = new ArrayList(this.pendingClassNames.size());

            classes.addAll(this.pendingClassNames);
            this.pendingClassNames.clear();
        }

        if (classes.size() > 0) {
            String[] arrClasses = (String[])classes.toArray(new String[classes.size()]);
            try {
                this.dispatcher.retransform(arrClasses);
            } catch (InstrumentationException e) {
                e.log(logger, getClass().getSimpleName() + messages[16]);
            }
        }
    }

    static Logger getLogger()
    {
        return logger;
    }

    /**
     * Static accessor so SnapshotFlushTask can reach the private service field.
     */
    static HotspotService getSnapshotService(HotspotSnapshotManager manager)
    {
        return manager.snapshotService;
    }

    private static char[] toChars(String text)
    {
        char[] chars = text.toCharArray();
        // Only one-character input gets this extra XOR before decode; every other length passes
        // through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x4e;
        }
        return chars;
    }

    // Decodes an obfuscated literal with a rotating XOR key
    private static String decode(char[] chars)
    {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 78;
                    break;
            }
            // Index 6 takes the case-1 key since 6 % 5 = 1. The caller's array is modified in
            // place before the String is built.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
