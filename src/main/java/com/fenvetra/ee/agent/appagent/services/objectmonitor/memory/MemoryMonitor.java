/*
 * Runs one capture session over large collections and maps. start turns capture on and schedules a
 * repeating progress report and a one-shot expiry. track forwards qualifying objects to the
 * CollectionTracker and counts them. finish turns capture off and cancels the repeating report.
 * The stopped and finished flags are volatile, so changes made by finish are seen by threads
 * calling track and by the scheduled tasks; ReportTask reads this state through the static
 * accessors.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionSizes;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryCollectionRules;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Map;

public class MemoryMonitor
{
    private final String tag = strings[1];

    private Logger logger;

    /**
     * sweepTask holds the repeating ReportTask; reportSchedule holds the ExpiryTask, and no method
     * of this class cancels it.
     */
    private ScheduledTask sweepTask, reportSchedule;

    private ObjectMemoryMonitor reporter;

    private CollectionTracker collector;

    /**
     * Number of objects handed to the collector; ReportTask reports it.
     */
    private volatile int trackedCount = 0;

    private volatile boolean stopped = false, finished = false;


    public MemoryMonitor(
            final Logger logger,
            final ObjectMemoryMonitor reporter,
            final CollectionTracker collector)
    {
        this.logger = logger;
        this.reporter = reporter;
        this.collector = collector;
    }

    public void start(final boolean saveContent)
    {
        MemoryCollectionRules.startCapture(saveContent);

        final String tip = strings[3];
        logger.info(tip);
        reporter.sendEvent(tip);

        // The first report runs after 30 seconds and then every 60 seconds; the expiry runs after
        // getCapacity() minutes, for example a capacity of 5 gives 300 seconds.
        this.sweepTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(new ReportTask(this, null), 30L, 60L, AgentTimeUnit.SECONDS);

        this.reportSchedule = AgentConfiguration.getScheduler().schedule(
                new ExpiryTask(this, null),
                reporter.getCapacity() * 60,
                AgentTimeUnit.SECONDS
        );
    }

    /**
     * Maps and collections smaller than the shared item limit are ignored, and other objects go
     * straight to the session checks; in strict mode a map that is also a Collection must pass
     * both size checks.
     */
    public void track(final Object target)
    {
        if (stopped) return;

        if (target instanceof Map)
        {
            final Map map = (Map)target;
            final int size = CollectionSizes.sizeOf(map);

            if (size < com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.itemLimit) return;
        }

        if ((!(target instanceof Map) || AgentFlags.strictMode) && target instanceof Collection)
        {
            final Collection collection = (Collection)target;
            final int size = CollectionSizes.sizeOf(collection);

            if (size < com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.itemLimit) return;
        }

        // stopped is checked again after sizing because finish may have run in the meantime.
        if (stopped) return;

        if (!reporter.isActive()) return;

        if (com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.idle.get()) return;

        if (finished) return;

        this.collector.track(target);
        trackedCount++;
    }

    public boolean isFinished()
    {
        return this.finished;
    }

    /**
     * Sets stopped first so track rejects new objects while capture is being disabled, and sets
     * finished only after the closing messages are sent.
     */
    public void finish(final String closingTip)
    {
        this.stopped = true;

        MemoryCollectionRules.disableCapture();

        this.sweepTask.cancel(false);

        String tip;
        // With a closing tip, the message joins two table entries with the tip, and the standard
        // closing message is added only in strict mode; without a tip, only the standard closing
        // message is sent.
        if (null != closingTip)
        {
            StringBuilder b = new StringBuilder();
            b.append(strings[1]).append(strings[2]).append(closingTip).append("");
            tip = b.toString();

            logger.info(tip);
            reporter.sendEvent(tip);

            if (AgentFlags.strictMode)
            {
                tip = strings[0];
                logger.info(tip);
                reporter.sendEvent(tip);
            }
        }
        else
        {
            tip = strings[0];
            logger.info(tip);
            reporter.sendEvent(tip);
        }

        this.finished = true;
    }

    // Accessors used by ReportTask, which lives outside this class.
    static boolean isStopped(final MemoryMonitor monitor)
    {
        return monitor.stopped;
    }

    static int getTrackedCount(final MemoryMonitor monitor)
    {
        return monitor.trackedCount;
    }

    static Logger getLogger(final MemoryMonitor monitor)
    {
        return monitor.logger;
    }

    static ObjectMemoryMonitor getReporter(final MemoryMonitor monitor)
    {
        return monitor.reporter;
    }


    private static final String[] strings;

    /**
     * Each entry is built once at class load by XORing every char of its literal with a key that
     * cycles over five values by index.
     */
    static
    {
        char[] t;
        int n, i;

        t = "".toCharArray();
        n = t.length;
        for (i = 0; n > i; i++) t[i] ^= i % 5 == 0 ? 30 : i % 5 == 1 ? 123 : i % 5 == 2 ? 34 : i % 5 == 3 ? 3 : 4;
        final String s0 = new String(t).intern();

        t = "".toCharArray();
        n = t.length;
        for (i = 0; n > i; i++) t[i] ^= i % 5 == 0 ? 30 : i % 5 == 1 ? 123 : i % 5 == 2 ? 34 : i % 5 == 3 ? 3 : 4;
        final String s1 = new String(t).intern();

        t = "".toCharArray();
        n = t.length;
        for (i = 0; n > i; i++) t[i] ^= i % 5 == 0 ? 30 : i % 5 == 1 ? 123 : i % 5 == 2 ? 34 : i % 5 == 3 ? 3 : 4;
        final String s2 = new String(t).intern();

        t = "".toCharArray();
        n = t.length;
        for (i = 0; n > i; i++) t[i] ^= i % 5 == 0 ? 30 : i % 5 == 1 ? 123 : i % 5 == 2 ? 34 : i % 5 == 3 ? 3 : 4;
        final String s3 = new String(t).intern();

        strings = new String[]{s0, s1, s2, s3};
    }
}
