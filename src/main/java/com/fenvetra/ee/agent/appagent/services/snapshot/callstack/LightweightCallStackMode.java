/*
 * Call-stack sampling mode with less tracking than FullCallStackMode. It refuses a snapshot when
 * any of three counters reaches its SnapshotService limit or when the snapshot manager is running.
 * start and stop bracket each snapshot, and isActive always allows. afterReset clears only the
 * per-period counter, while onFlush clears all three. switchMode stops this sampler and returns a
 * FullCallStackMode built from the same scheduler, manager and services. No refusal flags are kept
 * and no events are published.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

public class LightweightCallStackMode extends AbstractCallStackSampler
{
    private final SnapshotManager2 context;

    /**
     * Counts snapshots of any kind in flight, limited by SnapshotService.queueCapacity.
     */
    private final Counter totalCounter = new SimpleCounter(0);

    /**
     * Counts exit-call snapshots in flight, limited by SnapshotService.loadThreshold.
     */
    private final Counter primaryCounter = new SimpleCounter(0);

    /**
     * Counts starts in the period. stop never lowers it and afterReset zeroes it. Compared with
     * SnapshotService.pageCache.
     */
    private final Counter secondaryCounter = new SimpleCounter(0);

    public LightweightCallStackMode(EnvironmentInfo scheduler, SnapshotManager2 context, CommonServices services)
    {
        super(scheduler, services);
        this.context = context;
    }

    /**
     * The async argument is ignored in this mode.
     */
    @Override
    public void start(boolean exitCall, boolean async)
    {
        totalCounter.incrementAndGet();
        if (exitCall) {
            primaryCounter.incrementAndGet();
        }
        secondaryCounter.incrementAndGet();

        if (logger.isDebugEnabled()) {
            logger.debug(strings[6] + this);
        }
    }

    @Override
    public void stop(boolean exitCall)
    {
        totalCounter.decrementAndGet();
        if (exitCall) {
            primaryCounter.decrementAndGet();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[5] + this);
        }
    }

    /**
     * This mode applies no rate limit of its own to grants.
     */
    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * secondaryCounter refuses at equality, while primaryCounter and totalCounter refuse only
     * above their limit. Example with pageCache 10, loadThreshold 5, queueCapacity 20 and an idle
     * manager: secondary 9, primary 5 and total 20 is allowed. Secondary 10 is refused.
     */
    @Override
    public boolean shouldSnapshot(boolean exitCall, boolean async, TransactionContext5 txContext)
    {
        if (AgentContext.getInstance().isDevMode()) {
            return true;
        } else {
            return !(secondaryCounter.get() >= SnapshotService.pageCache.get()
                    || primaryCounter.get() > SnapshotService.loadThreshold
                    || totalCounter.get() > SnapshotService.queueCapacity || context.isRunning());
        }
    }

    @Override
    void onFlush()
    {
        totalCounter.set(0);
        primaryCounter.set(0);
        secondaryCounter.set(0);
    }

    /**
     * The in-flight counts are kept, so snapshots still open carry over into the next period.
     */
    @Override
    void afterReset()
    {
        secondaryCounter.set(0);
    }

    @Override
    public CallStackMonitor2 switchMode()
    {
        stop();
        return new FullCallStackMode(scheduler, context, services);
    }

    /**
     * Shows each counter next to its limit, plus the manager's running state; used in the start
     * and stop debug messages.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(ReflectionUtils.getShortClassName(this
                .getClass()));
        result.append(strings[4]).append(secondaryCounter.get())
                .append("").append(SnapshotService.pageCache.get());
        result.append(strings[1]).append(totalCounter.get())
                .append(strings[0]).append(SnapshotService.queueCapacity);
        result.append(strings[3]).append(primaryCounter.get())
                .append(strings[0]).append(SnapshotService.loadThreshold);
        result.append(strings[2]).append(context.isRunning());
        return result.toString();
    }

    private static final String[] strings;

    static
    {
        // Seven message fragments for toString and the debug logs, each built through decodeChars
        // and then decodeString.
        String[] temp = new String[7];
        temp[0] = decodeString(decodeChars(""));


        temp[1] = decodeString(decodeChars(""));


        temp[2] = decodeString(decodeChars(""));


        temp[3] = decodeString(decodeChars(""));


        temp[4] = decodeString(decodeChars(""));


        temp[5] = decodeString(decodeChars(""));


        temp[6] = decodeString(decodeChars(""));


        strings = temp;
    }

    /**
     * XORs each char in place with a key that repeats every five positions, then interns the
     * result.
     */
    private static String decodeString(char[] arr) {
        for (int index = 0; index < arr.length; index++) {
            char v0 = arr[index];
            int key;
            switch (index%5) {
                case 0: key = 80; break;
                case 1: key = 68; break;
                case 2: key = 48; break;
                case 3: key = 120; break;
                default: key = 38;
            }
                arr[index] = (char) (v0 ^ key);
        }
        String s = new String(arr);
        return s.intern();
    }

    static {
        // The logger name is built with the same routine as the message table.
        Logger result = null;
        char[] arr00 = decodeChars("");
        String s00 = decodeString(arr00);
        result = Logger.getLogger(s00);
        logger = result;
    }


    /**
     * A single-char input gets one extra XOR; any other length is passed through unchanged.
     */
    private static char[] decodeChars(String str) {
        char[] result = str.toCharArray();
        if (result.length == 1) {
            result[0] ^= 38;




        }
        return result;
    }


    private static final Logger logger;

}
