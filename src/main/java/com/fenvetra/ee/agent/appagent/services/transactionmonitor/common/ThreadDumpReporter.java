/*
 * Logs the current thread's stack and the call sites resolved from it, on a schedule set up when
 * the class loads. The static block schedules a ThreadDumpTask every 60 seconds after an initial
 * 60-second delay. logCallSites captures the stack and asks TransactionChannelEvents to resolve
 * call sites through the agent's Instrumentation. It then logs an opening line, the thread
 * description with its formatted trace, one line per typed call site, and closing lines. A shared
 * counter and stop flag end the logging after a bounded number of dumps or an explicit stop.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionChannelEvents;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.StackCapture;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.Collection;

public class ThreadDumpReporter {

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    public final static String traceLabel;

    public final static String threadLabel;

    public final static String dumpLabel;

    public final static int maxDumps = 20;

    public final static int intervalMillis = 60000;

    /**
     * Volatile so updates made on one thread are seen by the scheduler's threads.
     */
    private static volatile int dumpCount = 0;

    private static volatile boolean stopped = false;

    private static ScheduledTask scheduledTask;

    public static void logCallSites()
    {
        // Checked before counting, so the call that trips the limit still logs: with maxDumps 20,
        // calls 1 to 21 log and call 22 returns here.
        if (stopped) {
            return;
        }

        incrementDumpCount();

        Instrumentation instrumentation = TransactionMonitorService3.getTransactionMonitor().getServiceContext().getInstrumentation();
        StackTraceElement[] transactionMonitorTrace = ThreadUtils.captureStackTrace(new StackCapture());

        // Resolve the call sites found on the captured stack
        Collection<CallSiteKey> csks = TransactionChannelEvents.resolveCallSites(instrumentation, transactionMonitorTrace);

        logger.info(strings[2]);
        logger.info(strings[3] + ThreadUtils.describe(Thread.currentThread()) + strings[1] +
                ThreadUtils.formatStackTrace(transactionMonitorTrace) + strings[0]);

        int i = 0;
        for (CallSiteKey callSite : csks)
        {
            // Call sites without a call type are skipped and do not use up an index, so numbering
            // runs consecutively from 0 over the logged lines.
            if (callSite.getCallType() != null) {
                final StringBuilder log = new StringBuilder();
                // Each line is the index, a tab, the config key for the call type, a tab, the
                // class name, two tabs, then the method name.
                log.append(i++).append("").append("\t").append(ConfigKeys.keyFor(callSite.getCallType(), callSite.getCallType())).append("\t").
                       append(callSite.getClassName()).
                        append("\t").append("\t").
                        append(callSite.getMethodName());
                logger.info(log.toString());
            }
        }

        logger.info(strings[5] + ThreadUtils.describe(Thread.currentThread()));
        logger.info(strings[4]);
    }

    private static void incrementDumpCount() {
        dumpCount++;
        if (dumpCount > maxDumps) {
            stopped = true;
            // The counter is reset once stopped, so clearing the flag through setStopped allows
            // another full run of dumps.
            dumpCount = 0;
        }
    }

    public static void stop() {
        // Without a scheduled task the flag is left unchanged, so stop does nothing in that case.
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            stopped = true;
        }

    }

    /**
     * Returns the value it set so the call can be used inline.
     */
    static boolean setStopped(boolean value) {
        stopped = value;
        return value;
    }


    static {
        dumpLabel = xorDecode(toXorChars(""));
        threadLabel = xorDecode(toXorChars(""));

        traceLabel = xorDecode(toXorChars(""));
        // Runs before the strings array below is assigned, since static initializers run in
        // textual order.
        scheduledTask = AgentConfiguration.getScheduler().schedule(new ThreadDumpTask(null), intervalMillis, intervalMillis, AgentTimeUnit.MILLISECONDS);

    }

    private static final String[] strings = new String[] {
            xorDecode(toXorChars("")) ,
            xorDecode(toXorChars("")) ,
            xorDecode(toXorChars("")) ,
            xorDecode(toXorChars("")) ,
            xorDecode(toXorChars("")) ,
            xorDecode(toXorChars(""))
    };

    private static char[] toXorChars(String val)
    {
        final char[] baseChars = val.toCharArray();
        // A single-character input gets an extra XOR with 0x36 before xorDecode applies its own
        // key.
        if (baseChars.length == 1) {
            baseChars[0] ^= 0x36;
        }
        return baseChars;
    }

    private static String xorDecode(char[] val)
    {
        int len = val.length;
        for (int i = 0; i < len; i++)
        {
            val[i] ^= (i % 5 == 0 ? 24 : i % 5 == 1 ? 22 : i % 5 == 2 ? 28 : i % 5 == 3 ? 110 : (char)0x36);
        }
        return new String(val).intern();
    }

}
