/*
 * Counts snapshots in flight and snapshot starts per period for the full call-stack mode, and uses
 * those counts with SnapshotService limits to decide whether a new snapshot may start.
 * start(exitCall, async) and stop(exitCall) adjust the counters around each snapshot.
 * shouldSnapshot and isActive compare the counters with the limits and set overflowFlag or
 * limitFlag when they refuse. The overridden afterReset reads and zeroes the per-period counters
 * and both flags and passes them to CallStackEntryBuffer; onFlush zeroes nearly everything.
 * switchMode stops this sampler and returns a LightweightCallStackMode built from the same
 * scheduler, manager and services.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

public class FullCallStackMode extends AbstractCallStackSampler
{
    /**
     * Its isRunning vetoes every non-dev snapshot decision except async calls; toString shows its
     * pending count.
     */
    protected final SnapshotManager2 context;

    /**
     * Every start increments it and every stop decrements it, so it counts snapshots in flight.
     * Only onFlush resets it.
     */
    protected final Counter depthCounter2 = new SimpleCounter(0);

    /**
     * Counts exit-call snapshots in flight, limited by SnapshotService.loadThreshold.
     */
    private final Counter primaryCounter = new SimpleCounter(0);

    /**
     * Counts exit-call starts in the period. stop never lowers it. Compared with
     * SnapshotService.pageCache.
     */
    protected final Counter secondaryCounter = new SimpleCounter(0);

    /**
     * Counts non-exit starts in the period, plus exit starts when AgentFlags.branchFlag is set.
     * Limited by SnapshotService.flushLimit.
     */
    protected final Counter tertiaryCounter = new SimpleCounter(0);

    /**
     * Counts isActive grants, limited by SnapshotService.pendingLimit. Zeroed by resetEntryCounter
     * and onFlush.
     */
    private final Counter entryCounter = new SimpleCounter(0);

    /**
     * A second count of isActive grants, limited by SnapshotService.timeoutMs. Only afterReset
     * zeroes it; onFlush leaves it as is.
     */
    private final Counter timeCounter = new SimpleCounter(0);

    private final EntryCounterResetTask sampler;

    /**
     * Counts async starts in the period, limited by SnapshotService.asyncLimit. stop never lowers
     * it and onFlush does not zero it.
     */
    protected final Counter stackCounter = new SimpleCounter(0);

    /**
     * Counts every start in the period.
     */
    private final Counter sampleCounter = new SimpleCounter(0);

    /**
     * limitFlag marks an isActive refusal and overflowFlag a shouldSnapshot refusal. afterReset
     * reads and clears both.
     */
    private final BooleanFlag limitFlag = new Flag();
    protected final BooleanFlag overflowFlag = new Flag();

    private final CallStackEntryBuffer buffer;

    public FullCallStackMode(EnvironmentInfo scheduler, SnapshotManager2 context, CommonServices services)
    {
        super(scheduler, services);
        this.context = context;
        sampler = new EntryCounterResetTask(this);
        buffer = new CallStackEntryBuffer(this, services);
    }

    /**
     * The base sampler starts first, then the reset task is scheduled with a 500 ms interval.
     */
    @Override
    public synchronized void start()
    {
        super.start();
        schedule(sampler, 500L,
                AgentTimeUnit.MILLISECONDS);
    }

    /**
     * Example: a non-async exit call raises depth, primary, secondary and sample counts by one. An
     * async non-exit call raises depth, async and sample counts.
     */
    @Override
    public void start(boolean exitCall, boolean async)
    {
        boolean branchFlag = AgentFlags.branchFlag;
        depthCounter2.incrementAndGet();

        if (async) {
            stackCounter.incrementAndGet();
        }
        // With AgentFlags.branchFlag set, async starts also feed the exit and non-exit counters,
        // and exit starts also feed tertiaryCounter.
        if (!async || branchFlag) {
            if (exitCall) {
                primaryCounter.incrementAndGet();
                secondaryCounter.incrementAndGet();
                if (branchFlag) {
                    tertiaryCounter.incrementAndGet();
                }
            } else {
                tertiaryCounter.incrementAndGet();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[19] + this);
        }
        sampleCounter.incrementAndGet();
    }

    /**
     * Only the in-flight counts are undone here; per-period counters keep their value until
     * afterReset.
     */
    @Override
    public void stop(boolean exitCall)
    {
        depthCounter2.decrementAndGet();

        if (exitCall) {
            primaryCounter.decrementAndGet();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + this);
        }
    }

    /**
     * Dev mode allows everything. Example for an exit call with the manager idle: primary 3
     * against loadThreshold 5 and secondary 9 against pageCache 10 gives true.
     */
    @Override
    public boolean shouldSnapshot(boolean exitCall, boolean async, TransactionContext5 txContext)
    {
        if (AgentContext.getInstance().isDevMode()) {
            return true;
        }

        // An async call is judged only by stackCounter, and its refusal returns before
        // overflowFlag can be set.
        if (async) {
            return stackCounter.get() < SnapshotService.asyncLimit;
        }

        boolean canSnapshot = false;
        if (exitCall) {
            canSnapshot = !context.isRunning()
                    && primaryCounter.get() < SnapshotService.loadThreshold
                    && secondaryCounter.get() < SnapshotService.pageCache.get();
        }
        // With AgentFlags.branchFlag set, exit calls also come here, and this result replaces the
        // exit-call decision.
        if (!exitCall || AgentFlags.branchFlag) {
            // Example: sampleCount 10 plus loadThreshold 5 gives 15, so a depth of 15 is refused.
            int depthLimit = SnapshotService.sampleCount + SnapshotService.loadThreshold;
            canSnapshot = !context.isRunning()
                    && depthCounter2.get() < depthLimit
                    && tertiaryCounter.get() < SnapshotService.flushLimit;
            if (!canSnapshot && logger.isDebugEnabled()) {
                logger.debug(strings[7] + context.isRunning() + strings[5] + depthCounter2.get() + strings[1] + depthLimit + strings[9] + strings[8] + txContext.getGuid() + strings[6] + txContext.getDescription());
            }
        }

        // The refusal is kept so the next afterReset records an entry for the period.
        if (!canSnapshot && !overflowFlag.get()) {
            overflowFlag.set(true);
        }

        return canSnapshot;
    }

    /**
     * Both limits are checked before either counter is incremented, so a refused call normally
     * leaves the counters unchanged. Example: pendingLimit 3, entryCounter 2, timeCounter 0,
     * timeoutMs 100: the call passes and both counters move up by one. The next call sees
     * entryCounter at 3, is refused and sets limitFlag.
     */
    @Override
    public boolean isActive()
    {

        boolean canSnapshot = entryCounter.get() < SnapshotService.pendingLimit
                && timeCounter.get() < SnapshotService.timeoutMs
                && timeCounter.incrementAndGet() <= SnapshotService.timeoutMs
                && entryCounter.incrementAndGet() <= SnapshotService.pendingLimit;

        if (!canSnapshot) {
            if (!limitFlag.get()) {
                limitFlag.set(true);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + entryCounter.get() + strings[1] + SnapshotService.pendingLimit + strings[3] + strings[4] + timeCounter.get() + strings[1] + SnapshotService.timeoutMs + "");
            }
        }
        return canSnapshot;
    }

    /**
     * Drops pending buffer slots without publishing; stackCounter and timeCounter are left as they
     * are.
     */
    @Override
    void onFlush()
    {
        entryCounter.set(0);
        primaryCounter.set(0);
        depthCounter2.set(0);
        secondaryCounter.set(0);
        tertiaryCounter.set(0);
        sampleCounter.set(0);

        buffer.clear();

        limitFlag.set(false);
        overflowFlag.set(false);
    }

    /**
     * Each per-period value is read and zeroed in one call. overflowFlag becomes limitReached and
     * limitFlag becomes overLimit, so a refusal of either kind in the period yields a buffer
     * entry.
     */
    @Override
    void afterReset()
    {
        int secondaryCount = secondaryCounter.getAndSet(0);
        int tertiaryCount = tertiaryCounter.getAndSet(0);
        if (logger.isDebugEnabled()) {
            // Logged before stackCounter is zeroed, so the message shows the value for the period.
            logger.debug(strings[20] + stackCounter.get());
        }
        int stackCount = stackCounter.getAndSet(0);
        int timeCount = timeCounter.getAndSet(0);
        int sampleCount = sampleCounter.getAndSet(0);

        buffer.record(secondaryCount, tertiaryCount, stackCount, sampleCount, timeCount, overflowFlag
                .getAndSet(false), limitFlag.getAndSet(false));
    }

    /**
     * Reachable from outside the instance only through resetCounterOf.
     */
    private void resetEntryCounter()
    {
        entryCounter.getAndSet(0);
    }

    @Override
    public CallStackMonitor2 switchMode()
    {
        stop();
        return new LightweightCallStackMode(scheduler, context, services);
    }

    /**
     * Used in the debug messages from start and stop.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(ReflectionUtils.getShortClassName(this
                .getClass()));
        result.append(strings[11]).append(context.getPendingCount()).append(strings[10]);
        result.append(strings[12]).append(depthCounter2).append(strings[14]);
        result.append(strings[16]).append(primaryCounter).append(strings[14]);
        result.append(strings[18]).append(secondaryCounter).append(strings[14]);
        result.append(strings[17]).append(tertiaryCounter).append(strings[14]);
        result.append(strings[15]).append(getDepth()).append(strings[14]);
        result.append(strings[13] + stackCounter.get() + "");
        return result.toString();
    }

    /**
     * Lets CallStackEntryBuffer write to this class's logger.
     */
    static Logger getLogger2()
    {
        return logger;
    }

    static void resetCounterOf(FullCallStackMode parent)
    {
        parent.resetEntryCounter();
    }

    private static final String[] strings;

    /**
     * Every entry goes through decodeChars and then decodeString.
     */
    static
    {
        String[] temp = new String[21];
        temp[0] = decodeString(decodeChars(""));


        temp[1] = decodeString(decodeChars(""));


        temp[2] = decodeString(decodeChars(""));


        temp[3] = decodeString(decodeChars(""));


        temp[4] = decodeString(decodeChars(""));


        temp[5] = decodeString(decodeChars(""));


        temp[6] = decodeString(decodeChars(""));


        temp[7] = decodeString(decodeChars(""));


        temp[8] = decodeString(decodeChars(""));


        temp[9] = decodeString(decodeChars(""));


        temp[10] = decodeString(decodeChars(""));


        temp[11] = decodeString(decodeChars(""));


        temp[12] = decodeString(decodeChars(""));


        temp[13] = decodeString(decodeChars(""));


        temp[14] = decodeString(decodeChars(""));


        temp[15] = decodeString(decodeChars(""));


        temp[16] = decodeString(decodeChars(""));


        temp[17] = decodeString(decodeChars(""));


        temp[18] = decodeString(decodeChars(""));


        temp[19] = decodeString(decodeChars(""));
        temp[20] = decodeString(decodeChars(""));


        strings = temp;
    }

    /**
     * XORs each char with a key that repeats every five positions, changing the array in place,
     * and interns the result.
     */
    private static String decodeString(char[] arr) {
        for (int index = 0; index < arr.length; index++) {
            char v0 = arr[index];
            int key;
            switch (index%5) {
                case 0: key = 109; break;
                case 1: key = 14; break;
                case 2: key = 106; break;
                case 3: key = 68; break;
                default: key = 86;
            }
            arr[index] = (char) (v0 ^ key);
        }
        String s = new String(arr);
        return s.intern();
    }

    static {
        // The logger name is built with the same routine.
        Logger result = null;
        char[] arr00 = decodeChars("");
        String s00 = decodeString(arr00);
        result = Logger.getLogger(s00);
        logger = result;
    }






    /**
     * A single-char input gets one extra XOR before decodeString runs; any other length is passed
     * through unchanged.
     */
    private static char[] decodeChars(String str) {
        char[] result = str.toCharArray();
        if (result.length == 1) {
            result[0] ^= 86;




        }
        return result;
    }



    private static final Logger logger;

}
