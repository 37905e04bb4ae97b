/*
 * Exit-call metric whose instances can be parked in a per-thread slot and reused instead of
 * allocating one per call. acquire and acquireWithInfo take the instance waiting in the current
 * thread's slot and overwrite its fields through reuse; if the slot is empty, they construct a new
 * instance. recycle resets an instance and parks it when the instance is marked pooled and the
 * slot is empty. createMetric turns the current field values into a MetricSpec, building the
 * metric name from prefix and, optionally, the counter type's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * Exit call metric whose instances are kept in a per-thread pool and reused.
 */
public final class PooledExitCallMetric extends CrossAppExitMetric {

	private static final Logger log3;
	/**
	 * Start of the metric definition name; it must be non-null when createMetric runs, and reset
	 * sets it back to null.
	 */
	private String prefix;
    /**
     * When true, createMetric appends a space and the counter type's name after the prefix.
     */
    private boolean appendDetail;

    /**
     * The four constructors differ in whether the target is given as a string or an ExitCallInfo,
     * and in whether an exit point name is passed; the forms without a name pass null.
     */
    public PooledExitCallMetric(long timestamp, BTPerformanceCounterType counterType,
                                 List<ExitPointDescriptor> entries,
                                 TransactionExitPointType exitPointType, String target, boolean testThreadLocal,
                                 String prefix, boolean appendDetail) {
        super(timestamp, counterType, entries, exitPointType, null, target, testThreadLocal);
        this.prefix = prefix;
        this.appendDetail = appendDetail;
    }

    public PooledExitCallMetric(long timestamp, BTPerformanceCounterType counterType,
                                 List<ExitPointDescriptor> entries,
                                 TransactionExitPointType exitPointType,
                                 String target, String prefix, boolean appendDetail,
                                 String exitPointName, boolean testThreadLocal) {
        super(timestamp, counterType, entries, exitPointType, exitPointName, target, testThreadLocal);
        this.prefix = prefix;
        this.appendDetail = appendDetail;
    }

    public PooledExitCallMetric(long timestamp, BTPerformanceCounterType counterType,
                                 List<ExitPointDescriptor> entries,
                                 TransactionExitPointType exitPointType,
                                 ExitCallInfo exitCallInfo,
                                 String prefix, boolean synthetic, String exitPointName, boolean testThreadLocal) {
        // The synthetic argument is stored in appendDetail.
        super(timestamp, counterType, entries, exitPointType, exitPointName, exitCallInfo, testThreadLocal);
        this.prefix = prefix;
        this.appendDetail = synthetic;
    }

    public PooledExitCallMetric(long timestamp, BTPerformanceCounterType counterType,
                                 List<ExitPointDescriptor> entries,
                                 TransactionExitPointType exitPointType,
                                 ExitCallInfo exitCallInfo,
                                 String prefix, boolean appendDetail, boolean testThreadLocal) {
        super(timestamp, counterType, entries, exitPointType, null, exitCallInfo, testThreadLocal);
        this.prefix = prefix;
        this.appendDetail = appendDetail;
    }

    @Override
	public MetricSpec createMetric(long timeStamp) {
		MetricNode spec = createRequest(timeStamp);
		String metricName = (name != null) ? name : ConfigKeys.keyFor(exitPointType, exitPointType);
		spec.addProperty(encodedStrings[3], metricName);
		String target = this.target;
        if (async) {
            target = String.format(encodedStrings[4], encodedStrings[2], this.target);
        }

        spec.addProperty(encodedStrings[6], target);

		if (prefix == null) {
			throw new IllegalArgumentException(
					encodedStrings[1]);
		}

		StringBuilder name = new StringBuilder(prefix);
        if (appendDetail) {
            name.append(" ");
            name.append(MetricKeys.nameOf(counterType));
        }

		MetricDefinition metricDefinition = new MetricDefinition(spec, name.toString());
		if (log3.isTraceEnabled()) {
			log3.trace(encodedStrings[5]
					+ metricDefinition + "");
		}
		return MetricFactory.create(metricDefinition.getPath(), counterType);
	}

	@Override
	public int hashCode() {
		// Starts from the parent hash and folds in prefix when it is non-null; appendDetail is
		// left out, matching equals.
		int result = 37 * 17 + super.hashCode();
		if (prefix != null) {
			result = (result * 37) + prefix.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(
		o instanceof PooledExitCallMetric)) {
			return false;
		}
		PooledExitCallMetric otherMetric = (PooledExitCallMetric) o;
		// Requires parent equality plus a null-aware prefix comparison through
		// StringUtils.areEqual.
		if (super.equals(otherMetric)) {
			return StringUtils.areEqual(this.prefix, otherMetric.prefix);
		}

		return false;
	}

    /**
     * Per-thread slot holding a reset instance for acquire and acquireWithInfo to reuse.
     */
    private static ThreadLocalHolder<PooledExitCallMetric> pool2 = new ThreadLocalHolder<PooledExitCallMetric>();

	/**
	 * Empties the current thread's slot first, so the same instance is not handed out twice on
	 * this thread. It then overwrites the identifying fields, prefix, appendDetail and async, so
	 * values from the previous use do not carry over.
	 */
	public static PooledExitCallMetric reuse(PooledExitCallMetric existingMetric, long timestamp,
                                             BTPerformanceCounterType counterType, List<ExitPointDescriptor> entries,
                                             TransactionExitPointType exitPointType, String target,
                                             String prefix, boolean appendDetail, ExitCallInfo exitCallInfo,
                                             String exitPointName, boolean async) {
		if (existingMetric == null) {
			throw new IllegalArgumentException(
					encodedStrings[0]);
		}

		pool2.set(null);
		existingMetric.timestamp = timestamp;
		existingMetric.counterType = counterType;
		existingMetric.entries = entries;
		existingMetric.exitPointType = exitPointType;
        existingMetric.target = target;
        existingMetric.exitCallInfo = exitCallInfo;
        existingMetric.name = exitPointName;
		existingMetric.prefix = prefix;
        existingMetric.appendDetail = appendDetail;
		existingMetric.async = async;
		return existingMetric;
	}

    /**
     * The reuse branch sets exitCallInfo to null and keeps the given target; acquireWithInfo does
     * the opposite, setting target to null.
     */
    public static PooledExitCallMetric acquire(long timestamp, BTPerformanceCounterType counterType,
                                               List<ExitPointDescriptor> entries,
                                               TransactionExitPointType exitPointType, String target,
                                               String prefix, boolean appendDetail, String exitPointName, boolean testThreadLocal) {
        PooledExitCallMetric metric = pool2.get();
        if (metric == null) {
            return new PooledExitCallMetric(timestamp, counterType, entries, exitPointType, target,
                    prefix, appendDetail, exitPointName, testThreadLocal);
        } else {
            return reuse(metric, timestamp, counterType, entries, exitPointType, target, prefix,
                    appendDetail, null, exitPointName, testThreadLocal);
        }
    }

    public static PooledExitCallMetric acquireWithInfo(long timestamp, BTPerformanceCounterType counterType,
                                     List<ExitPointDescriptor> entries,
                                     TransactionExitPointType exitPointType, ExitCallInfo exitCallInfo,
                                     String prefix, boolean synthetic, String exitPointName, boolean testThreadLocal) {
        PooledExitCallMetric poolMetric = pool2.get();
        if (poolMetric == null) {
            return new PooledExitCallMetric(timestamp, counterType, entries, exitPointType, exitCallInfo,
                    prefix, synthetic, exitPointName, testThreadLocal);
        } else {
            return reuse(poolMetric, timestamp, counterType, entries, exitPointType, null, prefix, synthetic, exitCallInfo, exitPointName, testThreadLocal);
        }
    }

	public String getPrefix() {
		return prefix;
	}

    public boolean isAppendDetail() {
        return appendDetail;
    }

    @Override
    public void recycle() {
		// Keeps only instances marked pooled, and only when this thread has no instance parked
		// yet; otherwise the instance is not kept. reset runs before parking, so the parked
		// instance holds no prefix.
		if (pooled && pool2.get() == null) {
			reset();
			pool2.set(this);
		}
	}

	@Override
    protected void reset() {
        super.reset();
        prefix = null;
        appendDetail = false;
    }

    /**
     * A one-character input has its character XORed once here, before the positional pass.
     */
    private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if(chars.length == 1) chars[0]^=10;
		return decode(chars);
	}

	/**
	 * Writes into the passed array itself, XORing each character with a value chosen by its index
	 * modulo 5, and interns the result.
	 */
	private static String decode(char[] chars)
	{
		char[] clone = chars;
		for(int i = 0, size=chars.length;i<size;i++)
		{
			clone[i] = (char)(chars[i]^((i%5==1)?102:(i%5==2)?28:(i%5==3)?15:(i%5==4)?10:40));
		}
		String output = new java.lang.String(chars);
			return output.intern();
	}

	/**
	 * Built during class initialization; reuse and createMetric use entries from it as exception
	 * messages, property keys and a format string.
	 */
	private static final String[] encodedStrings = new String[]{
			
			decode(""),
			
			decode(""),
			
			decode(""),
			
			decode(""),
			
			decode(""),
			
			decode(""),
			
			decode("")
	
	};

	static {
		log3 = Logger.getLogger(decode(""));
	}
}
