/*
 * Describes one business-transaction performance sample, made of its timestamp, counter type and
 * optional exit-point chain. It turns the sample into a metric spec by building a metric node
 * tree, wrapping it in a definition and passing that definition's path to MetricFactory. Instances
 * can be reused: obtain() takes the spare held in POOL or allocates one, and recycle() resets an
 * instance and parks it there only if it is marked pooled and the slot is empty. Equality and
 * hashing ignore the entries, so samples with the same counter type and timestamp compare equal
 * whatever their call chains.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.proto.MetricConstants;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChainBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.util.Recyclable;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import org.apache.log4j.Logger;

import java.util.List;

public class PooledMetricValue implements Recyclable {

    private static final Logger LOGGER;

    protected long timestamp;
    protected BTPerformanceCounterType counterType;
    protected boolean aggregated;
    protected List<ExitPointDescriptor> entries;
    /**
     * Must be set with setPooled(true) for recycle() to return the instance; reset() clears it, so
     * each reuse needs it set again.
     */
    protected boolean pooled = false;

    /**
     * As used here it holds at most one spare: obtain() empties the slot and recycle() fills it
     * only when it is empty.
     */
    private static ThreadLocalHolder<PooledMetricValue> POOL;

    private static final String[] strings = {decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare(""))};

    static {
        LOGGER = Logger.getLogger(decode(prepare("")));
        POOL = new ThreadLocalHolder<PooledMetricValue>();
    }

    public PooledMetricValue(long currentTime, BTPerformanceCounterType counterType) {
        this.timestamp = currentTime;
        this.counterType = counterType;
    }

    public PooledMetricValue(long currentTime, BTPerformanceCounterType counterType, List<ExitPointDescriptor> entries) {
        this(currentTime, counterType);
        this.entries = entries;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public BTPerformanceCounterType getCounterType() {
        return this.counterType;
    }

    public List<ExitPointDescriptor> getEntries() {
        return this.entries;
    }

    public boolean isAggregated() {
        return this.aggregated;
    }

    /**
     * Uses only counterType, which equals() also compares, so equal objects get equal hashes;
     * samples of the same type at different times share a hash.
     */
    public int hashCode() {
        int result = 17;
        result = 37 * result + com.fenvetra.ee.util.ConfigKeys.hashOf(this.counterType);
        return result;
    }

    public boolean equals(Object o) {
        if (!(o instanceof PooledMetricValue)) {
            return false;
        }
        PooledMetricValue objValue = (PooledMetricValue) o;
        if (this.counterType != objValue.counterType) {
            return false;
        }
        // The timestamp is compared, but entries and the aggregated flag are not.
        if (this.timestamp != objValue.timestamp) {
            return false;
        }
        return true;
    }

    public String toString() {
        return ConfigKeys.keyFor(this.counterType, this.counterType);
    }

    /**
     * Builds the root node with offsetId as a property and appends the exit-point chain if there
     * is one. The object's own timestamp is added only when the last entry has not set one.
     * Example: null or empty entries always get the timestamp property, while a chain whose last
     * descriptor reports isTimestampSet() true does not.
     */
    protected MetricNode createRequest(long offsetId) {
        MetricNode data = new MetricNode(MetricConstants.ROOT);
        data.append(strings[3]);
        data.addProperty(strings[1],
                String.valueOf(offsetId));
        boolean timeSet = false;
        if (this.entries != null) {
            CallChainBuilder.append(data, this.entries);
            if (!this.entries.isEmpty()) {
                ExitPointDescriptor last = this.entries.get(this.entries.size() - 1);
                timeSet = last.isTimestampSet();
            }
        }
        if (!timeSet) {
            data.addProperty(strings[2],
                    String.valueOf(this.timestamp));
        }
        return data;
    }

    /**
     * The request is built first and then wrapped with the counter type's name; only the
     * definition's path and the counter type reach MetricFactory.
     */
    public MetricSpec createMetric(long offsetId) {
        MetricNode topLevelData = createRequest(offsetId);
        MetricDefinition wrappedData = wrapRequest(topLevelData);
        // The guard means the definition is turned into a string only when trace logging is on.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(strings[0] + wrappedData + "");
        }
        return MetricFactory.create(wrappedData.getPath(), this.counterType);
    }

    protected MetricDefinition wrapRequest(MetricNode topLevelData) {
        return new MetricDefinition(topLevelData, MetricKeys.nameOf(this.counterType));
    }

    public MetricAggregatorType getAggregatorType() {
        return MetricFactory.getAggregatorType(this.counterType);
    }


    /**
     * Taking the spare empties the slot first, so one object is never handed out twice; a reused
     * object keeps the false aggregated and pooled flags that reset() left.
     */
    public static PooledMetricValue obtain(long pTimestamp, BTPerformanceCounterType pCType, List<ExitPointDescriptor> pEntries) {
        PooledMetricValue pmt = POOL.get();
        if (pmt == null) {
            return new PooledMetricValue(pTimestamp, pCType, pEntries);
        } else {
            POOL.set(null);
            pmt.timestamp = pTimestamp;
            pmt.counterType = pCType;
            pmt.entries = pEntries;
            return pmt;
        }
    }

    public static PooledMetricValue obtain(long pTimestamp, BTPerformanceCounterType pCType) {
        return obtain(pTimestamp, pCType, null);
    }

    /**
     * Instances not marked pooled, or arriving while the slot is occupied, are left unreused;
     * reset runs before storing so the parked instance holds no old chain.
     */
    public void recycle() {
        if(pooled) {
            if (POOL.get() == null) {
                reset();
                POOL.set(this);
            }
        }
    }

    /**
     * A timestamp of -1 and a null counterType mark a cleared instance; obtain() overwrites both
     * before handing it out.
     */
    protected void reset() {
        this.timestamp = -1;
        this.counterType = null;
        this.entries = null;
        this.aggregated = false;
        this.pooled = false;
    }

    public void setPooled(boolean pPooled) {
        this.pooled = pPooled;
    }

    public boolean isPooled() {
        return pooled;
    }

    /**
     * A single-character input gets one extra XOR on that character; empty or longer input passes
     * through unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, then
     * interns the result.
     */
    private static String decode(char[] chars) {
        int i = chars.length;
        for (int j = 0; j < i; j++) {
            char ch = chars[j];
            switch (j % 5) {
                case 0:
                    ch = (char) (ch ^ 0x11);
                    break;
                case 1:
                    ch = (char) (ch ^ 0x8);
                    break;
                case 2:
                    ch = (char) (ch ^ 0x25);
                    break;
                case 3:
                    ch = (char) (ch ^ 0x1e);
                    break;
                case 4:
                    ch = (char) (ch ^ 0xe);
                    break;
            }
            chars[j] = ch;
        }
        return new String(chars).intern();
    }
}
