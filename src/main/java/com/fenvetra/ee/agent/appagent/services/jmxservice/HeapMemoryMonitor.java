/*
 * Watches heap usage on a fixed-rate schedule and reacts when usage crosses configurable fractions
 * of the maximum heap. start applies the service configuration, subscribes to property changes and
 * to the transaction monitor, and schedules run every checkIntervalMs while heap monitoring or
 * transaction monitoring is on. When run finds a threshold exceeded, it records the GC count and
 * time, cancels the periodic check and schedules a fast GcProgressCheck task instead.
 * checkGcProgress measures again once a collection has happened, then warns, turns off transaction
 * monitoring or schedules a DelayedAgentDisable task, and returns to the slow schedule. Scheduling
 * state is changed inside methods synchronized on this instance.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class HeapMemoryMonitor implements Task, ServicePropertyListener, Observer
{
    private static final String PROPERTY_NAMES[];
    private static final Logger LOG;
    /**
     * Period of the normal heap check; 30,000 ms means one usage sample every thirty seconds.
     */
    private static final long DEFAULT_CHECK_INTERVAL_MS = 30000L;
    /**
     * Period of the GC progress check; with DEFAULT_MAX_GC_CHECKS of 500, the fast phase gives up
     * after about 500 × 5 ms = 2.5 seconds if no collection is seen.
     */
    private static final long DEFAULT_GC_CHECK_INTERVAL_MS = 5L;
    private static final boolean DEFAULT_MONITORING_ENABLED = true;
    private static final boolean DEFAULT_DISABLE_AGENT = true;
    private static final float DEFAULT_CRITICAL_THRESHOLD = 0.95F;
    private static final float DEFAULT_TRANSACTION_THRESHOLD = 0.9F;
    private static final float DEFAULT_RECOVERY_THRESHOLD = 0.8F;
    private static final int DEFAULT_MAX_GC_CHECKS = 500;
    /**
     * Upper bound on checkGcProgress calls in one fast phase; a configured 0 makes the first call
     * give up, because the count is already 1 by the time it is compared.
     */
    private int maxGcChecks;
    private final MetricsSource memoryHelper;
    private final ServiceContext agentContext;
    private long checkIntervalMs;
    private long gcCheckIntervalMs;
    private volatile boolean monitoringEnabled;
    private volatile boolean agentDisabled;
    private boolean disableAgentOnCritical;
    private volatile float criticalThreshold;
    private volatile float transactionThreshold;
    private volatile float recoveryThreshold;
    private EnvironmentInfo scheduler;
    /**
     * True while heapCheckTask is live; it keeps scheduleHeapCheck from stacking a second
     * fixed-rate task.
     */
    private boolean heapCheckScheduled;
    private volatile int gcCheckCount;
    /**
     * Collection count at index 0 and total collection time at index 1, taken when a threshold was
     * first exceeded; checkGcProgress compares against it.
     */
    long gcBaseline[];
    ScheduledTask gcCheckTask;
    private volatile boolean transactionMonitoringEnabled;
    private ScheduledTask heapCheckTask;
    /**
     * True during the fast phase; scheduleHeapCheck refuses to start while it is set, so
     * stopGcCheck must run before the slow check is scheduled again.
     */
    boolean gcCheckRunning;
    // Bits returned by checkThresholds()
    static final byte TRANSACTION_THRESHOLD_EXCEEDED = 1;
    static final byte CRITICAL_THRESHOLD_EXCEEDED = 2;
    /**
     * Ensures disableAgent registers only one AgentLifeCycleListener even if the agent is disabled
     * several times.
     */
    private volatile boolean lifeCycleListenerRegistered;
    private HeapRecoveryThread recoveryThread;

    /**
     * Texts used for log messages, event messages and configuration keys, looked up by index
     * throughout the class.
     */
    private static final String STRINGS[] = {
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars(""))
            };

    static
    {
        // The eight configuration keys watched for this service; applyServiceConfig reads them at
        // startup and the config manager reports changes to them.
        PROPERTY_NAMES = new String[] {
                STRINGS[24], STRINGS[22], STRINGS[19], STRINGS[21], STRINGS[23], STRINGS[20], STRINGS[17], STRINGS[18]
        };
        LOG = Logger.getLogger(decodeString(toXorChars("")));
    }

    public HeapMemoryMonitor(final ServiceContext agent, final MetricsSource jmxHelper)
    {
        maxGcChecks = DEFAULT_MAX_GC_CHECKS;
        checkIntervalMs = DEFAULT_CHECK_INTERVAL_MS;
        gcCheckIntervalMs = DEFAULT_GC_CHECK_INTERVAL_MS;
        monitoringEnabled = DEFAULT_MONITORING_ENABLED;
        disableAgentOnCritical = DEFAULT_DISABLE_AGENT;
        criticalThreshold = DEFAULT_CRITICAL_THRESHOLD;
        transactionThreshold = DEFAULT_TRANSACTION_THRESHOLD;
        recoveryThreshold = DEFAULT_RECOVERY_THRESHOLD;
        agentContext = agent;
        memoryHelper = jmxHelper;
    }

    public void start()
    {
        // Reapplies the current flag so that, if monitoring is on, the periodic heap check is
        // scheduled before any configuration is read.
        setMonitoringEnabled( monitoringEnabled );
        applyServiceConfig();
        // Subscribes to later changes of the same keys under the same service name that
        // servicePropertyChanged filters on.
        agentContext.getKernel().getConfigManager().registerConfigPropertyChangeListener( STRINGS[15], PROPERTY_NAMES, this );
        TransactionMonitor transactionmonitor = TransactionMonitorService3.getTransactionMonitor();
        transactionmonitor.registerObserver( this );
        // Registering as an observer gives no initial notification, so an already enabled monitor
        // is handled by calling update directly with TRUE.
        if( transactionmonitor.isEnabled() )
        {
            update( ((Observable) (null)), Boolean.valueOf( true ) );
        }
    }

    private void applyServiceConfig()
    {
        boolean alternateFlow = AgentFlags.ALTERNATE_FLOW;
        ConfigData overrideServiceConfig = JavaAgent.getInstance().getKernel().getConfigManager().getServiceConfig( STRINGS[15] );
        if( overrideServiceConfig != null )
        {
            final ConfigData servicePropsDTO = overrideServiceConfig;
            if( servicePropsDTO != null )
            {
                Map map = servicePropsDTO.getProperties();
                if( map != null )
                {
                    String keys[] = PROPERTY_NAMES;
                    int count = keys.length;
                    int index = 0;
                    // Feeds each present key through servicePropertyChanged, so startup values and
                    // live changes share the same parsing and range checks; keys missing from the
                    // map keep their current values.
                    do
                    {
                        if( index >= count )
                        {
                            return;
                        }
                        String key = keys[index];
                        String value = (String)map.get( key );
                        if( value != null )
                        {
                            servicePropertyChanged( STRINGS[15], key, value );
                        }
                        index++;
                    } while( !alternateFlow );
                }
            }
        }
    }

    /**
     * Each key updates one field and returns; interval changes only affect tasks scheduled
     * afterwards, because a running fixed-rate task keeps the period it was created with.
     */
    public synchronized void servicePropertyChanged(final String serviceName, final String key, final String value)
    {
        boolean alternateFlow = AgentFlags.ALTERNATE_FLOW;
        if( serviceName.equals( STRINGS[15] ) )
        {
            if( key.equals( STRINGS[23] ) )
            {
                // An unparsable value falls back to the current setting, and the scheduler is
                // touched only when the value actually changes.
                final boolean enabled = StringUtils.parseBoolean( value, monitoringEnabled );
                if( monitoringEnabled != enabled )
                {
                    setMonitoringEnabled( enabled );
                }
                if( !alternateFlow )
                {
                    return;
                }
            }
            if( key.equals( STRINGS[24] ) )
            {
                disableAgentOnCritical = StringUtils.parseBoolean( value, disableAgentOnCritical );
                if( !alternateFlow )
                {
                    return;
                }
            }
            if( key.equals( STRINGS[22] ) )
            {
                checkIntervalMs = StringUtils.parseLong( value, checkIntervalMs );
                if( !alternateFlow )
                {
                    return;
                }
            }
            if( key.equals( STRINGS[19] ) )
            {
                gcCheckIntervalMs = StringUtils.parseLong( value, gcCheckIntervalMs );
                if( !alternateFlow )
                {
                    return;
                }
            }
            if( key.equals( STRINGS[21] ) )
            {
                // Percentages arrive as whole numbers and are stored as fractions, so 85 becomes
                // 0.85; negative results are ignored and the old threshold stays.
                final int percent = StringUtils.parseInt( value );
                if( percent >= 0 )
                {
                    criticalThreshold = (float)percent / 100F;
                }
                if( !alternateFlow )
                {
                    return;
                }
            }
            if( key.equals( STRINGS[20] ) )
            {
                final int percent = StringUtils.parseInt( value );
                if( percent >= 0 )
                {
                    transactionThreshold = (float)percent / 100F;
                }
                if( !alternateFlow )
                {
                    return;
                }
            }
            if( key.equals( STRINGS[17] ) )
            {
                // Negative counts are ignored; 0 is accepted and makes every fast phase end after
                // its first check.
                final int checks = StringUtils.parseInt( value );
                if( checks >= 0 )
                {
                    this.maxGcChecks = checks;
                }
                if( !alternateFlow )
                {
                    return;
                }
            }
            if( key.equals( STRINGS[18] ) )
            {
                final int percent = StringUtils.parseInt( value );
                if( percent >= 0 )
                {
                    recoveryThreshold = (float)percent / 100F;
                }
            }
        }
    }

    /**
     * The periodic check runs while either kind of monitoring wants it, so turning off heap
     * monitoring keeps the task alive while transaction monitoring is still on.
     */
    synchronized void setMonitoringEnabled(final boolean enabled)
    {
        monitoringEnabled = enabled;
        if( enabled || transactionMonitoringEnabled )
        {
            scheduleHeapCheck( false );
            if( !AgentFlags.ALTERNATE_FLOW )
            {
                return;
            }
        }
        cancelHeapCheck( false );
    }

    synchronized void scheduleHeapCheck(final boolean quiet)
    {
        // Does nothing while a check is already scheduled, during the fast GC phase, or after the
        // agent has been disabled, so callers may invoke it freely.
        if( heapCheckScheduled || gcCheckRunning || agentDisabled )
        {
            return;
        }
        if( scheduler == null )
        {
            // getScheduler fills the field as a side effect; the return value is not needed here.
            getScheduler();
        }
        // The first run happens one full interval after scheduling, not immediately.
        heapCheckTask = scheduler.scheduleAtFixedRate( this, checkIntervalMs, checkIntervalMs, AgentTimeUnit.MILLISECONDS );
        heapCheckScheduled = true;
        // quiet is true when the fast phase hands control back, so those routine switches log only
        // at debug level.
        if( !quiet )
        {
            LOG.info( STRINGS[9] );
            if( !AgentFlags.ALTERNATE_FLOW )
            {
                return;
            }
        }
        if( LOG.isDebugEnabled() )
        {
            LOG.debug( STRINGS[8] );
        }
    }

    private synchronized void cancelHeapCheck(final boolean quiet)
    {
        // Safe to call repeatedly: once unscheduled it returns at once.
        if( !heapCheckScheduled )
        {
            return;
        }
        if( heapCheckTask != null )
        {
            // Passes false so that when run cancels its own task, the run in progress is not
            // interrupted.
            heapCheckTask.cancel( false );
            heapCheckTask = null;
        }
        heapCheckScheduled = false;
        if( !quiet )
        {
            LOG.info( STRINGS[10] );
            if( !AgentFlags.ALTERNATE_FLOW )
            {
                return;
            }
        }
        if( LOG.isDebugEnabled() )
        {
            LOG.debug( STRINGS[11] );
        }
    }

    private synchronized EnvironmentInfo getScheduler()
    {
        if( scheduler == null )
        {
            scheduler = AgentConfiguration.getScheduler();
        }
        return scheduler;
    }

    /**
     * Returns a bit set: 2 when heap monitoring is on and used ≥ max × criticalThreshold, 1 when
     * transaction monitoring is on and used ≥ max × transactionThreshold; for max 1,000,000,000
     * and used 960,000,000 with defaults, both hold and the result is 3.
     */
    private byte checkThresholds()
    {
        byte exceeded = 0;
        MemoryUsage usage = memoryHelper.getHeapMemoryUsage();
        // A null usage reading yields 0, which run treats as nothing exceeded.
        if( usage != null )
        {
            if( LOG.isTraceEnabled() )
            {
                LOG.trace( (new StringBuilder( STRINGS[0] )).append( Long.toString( usage.getUsed() ) ).append( STRINGS[3] ).append( Long.toString( usage.getMax() ) ).toString() );
            }
            long max = usage.getMax();
            long used = usage.getUsed();
            if( monitoringEnabled && used >= (long)((float)max * criticalThreshold) )
            {
                if( LOG.isDebugEnabled() )
                {
                    LOG.debug( STRINGS[1] );
                }
                // Plain assignment is fine here because exceeded is still 0; the transaction bit
                // is OR-ed in after it.
                exceeded = 2;
            }
            if( transactionMonitoringEnabled && used >= (long)((float)max * transactionThreshold) )
            {
                if( LOG.isDebugEnabled() )
                {
                    LOG.debug( STRINGS[2] );
                }
                exceeded |= 1;
            }
        }
        return exceeded;
    }

    private long[] readGcCounters()
    {
        // Index 0 holds the collection count and index 1 the collection time; both are compared to
        // the baseline.
        final long counters[] = new long[2];
        counters[0] = memoryHelper.getCollectionCount();
        counters[1] = memoryHelper.getCollectionTime();
        return counters;
    }

    public synchronized void run()
    {
        // With both kinds of monitoring off, a run that was already under way ends without
        // sampling.
        if( !monitoringEnabled && !transactionMonitoringEnabled )
        {
            return;
        }
        byte exceeded = checkThresholds();
        if( exceeded == 0 )
        {
            return;
        } else
        {
            // The baseline must be taken before the fast task is scheduled, so that its first
            // comparison is against this moment.
            gcBaseline = readGcCounters();
            if( LOG.isDebugEnabled() )
            {
                LOG.debug( STRINGS[4] );
            }
            if( scheduler == null )
            {
                getScheduler();
            }
            // Resets the attempt counter so each fast phase gets the full maxGcChecks allowance.
            gcCheckCount = 0;
            gcCheckTask = scheduler.scheduleAtFixedRate( new GcProgressCheck( this ), gcCheckIntervalMs, gcCheckIntervalMs, AgentTimeUnit.MILLISECONDS );
            gcCheckRunning = true;
            // Cancelling after gcCheckRunning is set means scheduleHeapCheck cannot restart the
            // slow task until stopGcCheck clears the flag.
            cancelHeapCheck( true );
            return;
        }
    }

    /**
     * Each call counts as one attempt; if no collection has happened since the baseline, it waits
     * for the next call until maxGcChecks attempts are used.
     */
    synchronized void checkGcProgress()
    {
        boolean alternateFlow = AgentFlags.ALTERNATE_FLOW;
        gcCheckCount = gcCheckCount + 1;
        long counters[] = readGcCounters();
        // Re-evaluate only after a garbage collection has happened since the baseline
        if( counters[0] > gcBaseline[0] || counters[1] > gcBaseline[1] )
        {
            byte exceeded = checkThresholds();
            if( (exceeded & 2) > 0 )
            {
                // With disableAgentOnCritical set, the agent is shut down sixty seconds later and
                // agentDisabled is set at once, which blocks any further heap check scheduling and
                // the transaction branch below.
                if( disableAgentOnCritical )
                {
                    LOG.error( STRINGS[7] );
                    sendEvent( new AgentEventData( Clock.now(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, STRINGS[6] ) );
                    if( scheduler == null )
                    {
                        getScheduler();
                    }
                    // Uses the same scheduler as the heap checks; the sixty-second delay comes
                    // from this call, not from configuration.
                    scheduler.schedule( new DelayedAgentDisable( this ), 60L, AgentTimeUnit.SECONDS );
                    agentDisabled = true;
                    if( alternateFlow )
                    {
                        reportHeapCritical();
                    }
                } else
                {
                    reportHeapCritical();
                }
            }
            // Transaction monitoring is turned off only while the agent stays enabled; clearing
            // the local flag stops later checks from testing the transaction threshold.
            if( (exceeded & 1) > 0 && !agentDisabled )
            {
                disableTransactionMonitoring();
                transactionMonitoringEnabled = false;
            }
            // Must come before scheduleHeapCheck, which returns without scheduling while
            // gcCheckRunning is still true.
            stopGcCheck();
            if( (monitoringEnabled || transactionMonitoringEnabled) && !agentDisabled )
            {
                scheduleHeapCheck( true );
            }
            if( !alternateFlow )
            {
                return;
            }
        }
        // No collection was seen in time: the fast phase is dropped without judging usage and the
        // slow schedule resumes.
        if( gcCheckCount >= maxGcChecks )
        {
            LOG.info( STRINGS[5] );
            stopGcCheck();
            if( monitoringEnabled || transactionMonitoringEnabled )
            {
                scheduleHeapCheck( true );
            }
        }
    }

    private void stopGcCheck()
    {
        if( gcCheckTask != null )
        {
            gcCheckTask.cancel( false );
        }
        // Cleared even when the task is null, so the flag and field always agree after a stop.
        gcCheckTask = null;
        gcCheckRunning = false;
    }

    /**
     * Shuts the agent down through the lifecycle manager and starts a HeapRecoveryThread with the
     * metrics source; the interceptor-level disabled flag is set even when no kernel is available.
     */
    synchronized void disableAgent()
    {
        IAgentKernel kernel = JavaAgent.getInstance().getKernel();
        if( kernel != null )
        {
            LifecycleRegistry lifeCycleManager = kernel.getLifeCycleManager();
            if( lifeCycleManager != null )
            {
                if( !lifeCycleListenerRegistered )
                {
                    lifeCycleManager.registerObserver( new AgentLifeCycleListener( this ) );
                    lifeCycleListenerRegistered = true;
                }
                lifeCycleManager.shutdown();
                recoveryThread = new HeapRecoveryThread( this, lifeCycleManager, memoryHelper );
                recoveryThread.start();
            }
        }
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled( true );
    }

    private void reportHeapCritical()
    {
        LOG.warn( STRINGS[12] );
        sendEvent( new AgentEventData( Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT, null, STRINGS[13] ) );
    }

    void sendEvent(final AgentEventData event)
    {
        // Fetches the scheduler from AgentConfiguration on each call instead of using the cached
        // field, so events can be sent before getScheduler has run.
        EnvironmentInfo sink = AgentConfiguration.getScheduler();
        final AgentEventSender eventMessageBuilder = new AgentEventSender( event, agentContext, sink );
        eventMessageBuilder.send();
        if( LOG.isDebugEnabled() )
        {
            LOG.debug( STRINGS[16] );
        }
    }

    /**
     * Only Boolean payloads are acted on; the observable argument is not read, which is why start
     * can pass null.
     */
    public synchronized void update(final Observable observable, final Object obj)
    {
        if( obj instanceof Boolean )
        {
            transactionMonitoringEnabled = ((Boolean)obj).booleanValue();
            LOG.info( String.format( STRINGS[25], new Object[] {
                Boolean.toString( transactionMonitoringEnabled )
            } ) );
            // Reapplies the heap monitoring flag so the periodic check starts or stops to match
            // the new combined state.
            setMonitoringEnabled( monitoringEnabled );
        }
    }

    private void disableTransactionMonitoring()
    {
        reportTransactionMonitoringDisabled();
        // The event is sent before the transaction monitor is disabled, and its text uses the
        // threshold in force at that point.
        TransactionMonitorService3.getTransactionMonitor().disable();
    }

    private void reportTransactionMonitoringDisabled()
    {
        // The threshold is shown as a whole percentage: 0.5 becomes (int)(0.5 × 100) = 50.
        sendEvent( new AgentEventData( Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT, null, String.format( STRINGS[14], new Object[] {
            Integer.valueOf( (int)(transactionThreshold * 100F) )
        } ) ) );
    }

    public float getRecoveryThreshold()
    {
        return recoveryThreshold;
    }

    /**
     * Static accessors that let other classes in this package read and change private state of a
     * given instance.
     */
    static boolean isAgentDisabled(final HeapMemoryMonitor mem)
    {
        return mem.agentDisabled;
    }

    static boolean setAgentDisabled(final HeapMemoryMonitor mem, final boolean flag)
    {
        return mem.agentDisabled = flag;
    }

    static boolean isMonitoringEnabled(final HeapMemoryMonitor mem)
    {
        return mem.monitoringEnabled;
    }

    static HeapRecoveryThread getRecoveryThread(final HeapMemoryMonitor mem)
    {
        return mem.recoveryThread;
    }

    static HeapRecoveryThread setRecoveryThread(final HeapMemoryMonitor mem, final HeapRecoveryThread thread)
    {
        return mem.recoveryThread = thread;
    }

    /**
     * Compares identity, so a thread that finishes late cannot clear a newer recovery thread
     * stored after it.
     */
    synchronized void clearRecoveryThread(final HeapRecoveryThread thread)
    {
        if( recoveryThread == thread )
        {
            recoveryThread = null;
        }
    }

    /**
     * Only a one-character array is altered, by XOR with 0x1E; every other length comes back
     * unchanged.
     */
    private static char[] toXorChars(String text) {
    char[] tempArray = text.toCharArray();
    if (tempArray.length == 1)
      tempArray[0] = (char)(tempArray[0] ^ 0x1E);
    return tempArray;
  }

  // Reverses the repeating five-character XOR applied to the string constants
  private static String decodeString(char[] chars)
    {
        int length = chars.length;
        // copyArray is the same array as chars, so the input is overwritten in place; each caller
        // passes a new array from toCharArray, so nothing is shared.
        char[] copyArray = chars;

        for (int counter = 0; length > counter; ++counter)
        {
            char element = copyArray[counter];
            switch (counter % 5)
            {
                case 0:
                {
                    copyArray[counter] = (char) (element ^ '\'');
                    break;
                }
                case 1:
                {
                    copyArray[counter] = (char) (element ^ 't');
                    break;
                }
                case 2:
                {
                    copyArray[counter] = (char) (element ^ '_');
                    break;
                }
                case 3:
                {
                    copyArray[counter] = (char) (element ^ 'k');
                    break;
                }
                case 4:
                {
                    copyArray[counter] = (char) (element ^ '\036');
                    break;
                }
            }
        }

        // Interned, so equal decoded texts share one String instance.
        return new String(copyArray).intern();
    }

}
