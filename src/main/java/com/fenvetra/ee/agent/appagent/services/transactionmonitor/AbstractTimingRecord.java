package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import org.apache.log4j.Logger;

/**
 * A base class for recorded timing information
 *
 */
public abstract class AbstractTimingRecord {

    protected final long startTime;
    protected final String rawValue;
    protected final SimpleLongCounter endTime;
    protected final Flag active;
    protected final SimpleCounter count;
    private final IConfigurationChannel configChannel;

    private static final String ERROR_MSG = decode("");
    private static final String TO_STRING_MSG = decode("");
    private static final String DEBUG_MSG = decode("");


    protected AbstractTimingRecord(long startTime, String rawValue, IConfigurationChannel configChannel) {
        this(startTime, rawValue, configChannel, 0);
    }

    protected AbstractTimingRecord(long startTime, String rawValue, IConfigurationChannel configChannel, int count) {
        this.startTime = startTime;
        this.rawValue = rawValue;
        this.endTime = new SimpleLongCounter(-1L);
        this.count = new SimpleCounter(count);
        this.active = new Flag(false);
        this.configChannel = configChannel;
    }

    /**
     * Retrieve the abstract 'kind'
     *
     * @return the kind
     */
    public abstract String getKind();

    public long getStartTime() {
        return startTime;
    }

    /**
     * Retrieve the time between the start time and the latest recorded end time
     *
     * @return -1 if not yet set, the duration otherwise
     */
    public long getDuration() {
        // If endTime is unset, return -1
        return endTime.get() == -1 ? -1 : endTime.get() - startTime;
    }

    public void updateEndTime(long endTime) {
        if (endTime > this.endTime.get()) {
            this.endTime.set(endTime);
        }
    }

    public void addCount(int count) {
        this.count.addAndGet(count);
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(DEBUG_MSG, count, getKind(), this));
        }
    }

    public int getCount() {
        return count.get();
    }

    public boolean tryActivate() {
        return active.compareAndSet(false, true);
    }

    /**
     * Gets the raw string value
     *
     * @return the raw string value or null if no raw value could be recorded
     */
    public String getRawValue() {
        return rawValue;
    }

    /**
     * Gets the long value of the raw string value
     *
     * @return the value as a long or -1 if no long value could be determined
     */
    public long getRawValueAsLong() {
        long rawValLong = -1;
        if (rawValue != null) {
            try {
                rawValLong = Long.parseLong(rawValue);
            } catch (NumberFormatException e) {
                getLogger().error(String.format(ERROR_MSG, e, rawValue), e);
            }
        }
        return rawValLong;
    }

    /**
     * Calculates the time elapsed since the raw timestamp, using the current time adjusted for clock skew
     *
     * @return the elapsed time or -1 if the raw value is not a valid timestamp
     */
    public long getClockSkew() {
        long startTime = getRawValueAsLong();
        if (startTime >= 0) {
            return configChannel.getSkewHandler().toControllerTime(Clock.now()) - startTime;
        }
        return -1;
    }

    public boolean isActive() {
        return active.get();
    }


    /**
     * Performs atomic operation on the count
     *
     * @return 0 on success and -1 on failure
     */
    public int claimSlot() {
        int debug = AgentFlags.loopFlag;
        int slot = -1;

        if (count != null) {
            do {
                int currentCount = count.get();
                if (currentCount == 0 && debug == 0) {
                    break;
                } else if (count.compareAndSet(currentCount, 0)) {
                    slot = 0;
                    if (debug == 0) {
                        break;
                    }
                }
            } while (debug == 0);
        }
        return slot;
    }

    @Override
    public String toString() {
        return String.format(TO_STRING_MSG,
                startTime,
                rawValue != null ? rawValue : "",
                endTime.get(),
                Boolean.toString(active.get()),
                count.get());
    }

    public abstract long computeMetric(MetricReporter log, MetricsRecorder appAgent, TransactionMonitor context, ExitCallContext2 exitCallContext);

    public abstract Logger getLogger();

    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 124;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
