/*
 * Rate-limits admissions per request kind with two limits: a running count of admitted requests
 * capped by maxActive and a per-window count from TimeWindowCounter capped by maxWindow. Seven
 * shared counters, one per Type, are created when the class initializes and read their limits from
 * CounterSettings through initLimits. reinitializeAll re-reads those limits and resetAll clears
 * the counts. tryAcquire checks and updates both counts under the instance lock, and once the
 * active limit is exceeded the disabled flag makes later calls fail without locking until reset
 * clears it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

/**
 * RequestCounter admits requests up to a limit of active requests and a limit per time window.
 */

public class RequestCounter implements MonitorSettings {
    /**
     * Per-window counts, looked up by timestamp through getWindow.
     */
    protected final TimeWindowCounter counters = new TimeWindowCounter();
    /**
     * Number of admitted requests, limited by maxActive
     */
    protected final Counter activeCount = new SimpleCounter(0);

    private String name;
    private int maxActive;

    private int maxWindow; //limit the count
    /**
     * Set by tryAcquire when the active limit is exceeded and cleared only by reset; while it is
     * set, tryAcquire returns false before taking the lock.
     */
    private final BooleanFlag disabled = new Flag(false);
    /**
     * Static fields initialize in textual order, so strings and logger exist before the counter
     * instances below are constructed.
     */
    private static final String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private static final RequestCounter slow = new RequestCounter(RequestCounter.Type.SLOW);
    private static final RequestCounter stall = new RequestCounter(RequestCounter.Type.STALL);
    private static final RequestCounter abandoned = new RequestCounter(RequestCounter.Type.ABANDONED);
    private static final RequestCounter error = new RequestCounter(RequestCounter.Type.ERROR);
    /**
     * Unlike the other six, the diagnostic counter is whatever the loaded agent implementation
     * returns for DIAGNOSTIC.
     */
    private static final RequestCounter diagnostic = getInstance(RequestCounter.Type.DIAGNOSTIC);
    private static final RequestCounter throwable = new RequestCounter(RequestCounter.Type.THROWABLE);
    private static final RequestCounter hotspot = new RequestCounter(RequestCounter.Type.HOTSPOT);

    static {
        // Static initializers run in textual order, so this observer is registered only after all
        // seven counter fields are assigned.
        SnapshotService.addConfigObserver(new CounterConfigObserver(null));
    }

    /**
     * Resets CounterSettings before any initLimits call, then refreshes the limits of all seven
     * counters; counts and disabled flags are untouched here, and the lock keeps two refreshes
     * from interleaving.
     */
    public static synchronized void reinitializeAll() {
        CounterSettings.reset();
        slow.initLimits(RequestCounter.Type.SLOW);
        stall.initLimits(RequestCounter.Type.STALL);
        abandoned.initLimits(RequestCounter.Type.ABANDONED);
        error.initLimits(RequestCounter.Type.ERROR);
        diagnostic.initLimits(RequestCounter.Type.DIAGNOSTIC);
        throwable.initLimits(RequestCounter.Type.THROWABLE);
        hotspot.initLimits(RequestCounter.Type.HOTSPOT);
    }

    public RequestCounter(RequestCounter.Type type, EnvironmentInfo environmentInfo) {
        name = ConfigKeys.keyFor(type, type);
        initLimits(type);
        // Each instance schedules its own ResetTask, passing 60 and 60 in seconds to the
        // environment's scheduler.
        environmentInfo.schedule(new ResetTask(this), 60L, 60L, AgentTimeUnit.SECONDS);
    }

    public RequestCounter(RequestCounter.Type type) {
        this(type, AgentConfiguration.getScheduler());
    }

    protected static RequestCounter getInstance(RequestCounter.Type type) {
        return AgentImplementationLoader.getImplementation().getRequestCounter(type);
    }

    /**
     * The limits are plain fields read by tryAcquire, isFull and the window check; this is the
     * only place that assigns them.
     */
    private void initLimits(RequestCounter.Type type) {
        maxActive = CounterSettings.maxActive(type);
        maxWindow = CounterSettings.maxWindow(type);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[6] + name + strings[9]);
        sb.append(strings[7]).append(maxWindow);
        sb.append(strings[8]).append(maxActive);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Any Throwable from clearing is logged with this counter's toString and swallowed, so
     * resetAll still goes on to the remaining counters.
     */
    protected void reset() {
        try {
            counters.reset();
            activeCount.set(0);
            disabled.set(false);
        } catch (Throwable ex) {
            logger.warn(strings[1] + this);
        }
    }

    public static void resetAll() {
        slow.reset();
        stall.reset();
        abandoned.reset();
        error.reset();
        diagnostic.reset();
        throwable.reset();
        hotspot.reset();
    }

    public static RequestCounter getSlow() {
        return slow;
    }

    public static RequestCounter getError() {
        return error;
    }

    public static RequestCounter getStall() {
        return stall;
    }

    public static RequestCounter getAbandoned() {
        return abandoned;
    }

    public static RequestCounter getDiagnostic() {
        return diagnostic;
    }

    public static RequestCounter getThrowable() {
        return throwable;
    }

    public static RequestCounter getHotspot() {
        return hotspot;
    }

    public boolean tryAcquire(long currentTime) {
        boolean result = false;
        if (!disabled.get()) {
            synchronized (this) {
                //avoids taking two slots on a single "if"
                check:
                if (!disabled.get()) {
                    // With maxActive 10, nine active requests pass (9 + 1 > 10 is false) while ten
                    // trip the flag; the flag stays set for later calls even when a nonzero
                    // modeFlag lets this call go on to the window check.
                    if (activeCount.get() + 1 > maxActive) {
                        disabled.set(true);
                        // over the active limit: stop here unless modeFlag is set
                        if (AgentFlags.modeFlag == 0) {
                            break check;
                        }
                    }
                    Counter counter = counters.getWindow(currentTime);
                    // With maxWindow 5 and 5 already counted, 5 + 1 > 5 rejects; unlike the active
                    // limit, a full window leaves disabled clear, so later calls are still
                    // checked.
                    if (counter.get() + 1 > maxWindow) {
                        //try again in a different window
                    } else {
                        // Both counts rise together and only on success, so a rejected call
                        // changes neither.
                        counter.incrementAndGet();
                        activeCount.incrementAndGet();
                        result = true;
                    }
                }
            }
        }
        // Logged after the lock is released; describeState reads the counts again, so the logged
        // values may include other threads' changes.
        if (logger.isDebugEnabled())
            logger.debug(strings[0] + result + describeState(currentTime));
        return result;
    }

    public String describeState(long currentTime) {
        Counter wrapper = counters.getWindow(currentTime);
        return name +
                strings[4] + activeCount.get() + "" + maxActive + "" +
                strings[5] + wrapper.get() + strings[3] +
                currentTime + strings[2] + maxWindow + "";
    }

    /**
     * Reads activeCount without the lock, so the answer can be out of date by the time the caller
     * acts on it.
     */
    public boolean isFull() {
        int active = activeCount.get();
        return active >= maxActive;
    }

    public boolean isAvailable(long time) {
        // When disabled, answers true without consulting the counts; otherwise true once either
        // limit is reached.
        if (!disabled.get()) {
            return isFull() || isOverWindowLimit(time);
        }
        return true;
    }

    private boolean isOverWindowLimit(long time) {
        Counter wrapper = counters.getWindow(time);
        int count = wrapper.get();
        if (count >= maxWindow) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A single-character input is XORed with 0x43 before decode applies its positional key, and
     * longer inputs pass through unchanged; decode then overwrites the returned array in place.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x43;
        }
        return chars;
    }

    // XOR-decodes an encoded string with a rotating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Key chosen by position modulo 5: index 6 gives 6 % 5 = 1 and key 71.
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** The kinds of request the agent counts. */
    public enum Type {
        SLOW, STALL, ABANDONED, ERROR, DIAGNOSTIC, THROWABLE, HOTSPOT
    }
}
