/*
 * Records transaction and diagnostic measurements into a CounterSet built on the agent context's
 * metric collector, optionally under its own metric root. Fixed counters for calls, durations,
 * entries, exits, hits, stalls, socket snapshot values and pool gauges are fetched from the
 * CounterSet and fed directly. Diagnostic data types map to one of three metric names, and those
 * values go to per-key aggregated metrics keyed by counter type, name and timestamp. The methods
 * that take a transaction context skip ignored or suppressed transactions. startCollection and
 * stopCollection pass straight through to the CounterSet's start and stop.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionNodeApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import org.apache.log4j.Logger;

public class MetricsRecorder implements DiagnosticSink {
	
	private static final Logger logger = Logger.getLogger(decode(toChars(""))); 
	private static final int FIRST_KIND = 0;
	private static final int SECOND_KIND = 1;
	/**
	 * Created once in the constructor and shared by every record method, so all of a recorder's
	 * counters live under the same collector and root.
	 */
	private final CounterSet counters;
	
	public MetricsRecorder(AgentContext2 agentContext) {
		this.counters = new CounterSet(agentContext.getMetricCollector());
	}

	/** A recorder whose counters stand under their own metric root. */
	public MetricsRecorder(AgentContext2 agentContext, String metricRoot) {
		this.counters = new CounterSet(agentContext.getMetricCollector(), metricRoot);
	}
	
	public void startCollection() {
		this.counters.start();
	}
	
	public void stopCollection() {
		this.counters.stop();
	}
	
	public void recordCall(int duration, TransactionContext5 context) {
		// An ignored or suppressed transaction adds nothing at all: no call, no duration, no hit
		// and no snapshot values.
		if (context.isIgnored() || context.isSuppressed()) {

			return;
		}
		// Calls and call duration use addValueWithFlush with true, while most other counters here
		// use addValue. For example, a 250 ms call adds 1 to calls and 250 to call duration.
		this.counters.getCallsMetric().addValueWithFlush(1L, true);
		this.counters.getCallDurationMetric().addValueWithFlush(duration, true);
		// A flagged call also counts as one hit through recordHit.
		if (context.isFlagged()) {

			recordHit();
		}
		// Socket values are recorded only when a snapshot exists, and go to six counters in this
		// fixed order: read count, bytes read, read time, write count, bytes written, write time.
		if (context.hasSnapshot())
		{
			this.counters.getFirstSnapshotMetric().addValue(context.getSocketReadCount());
			this.counters.getSecondSnapshotMetric().addValue(context.getSocketBytesRead());
			this.counters.getThirdSnapshotMetric().addValue(context.getSocketReadTime());
			this.counters.getFourthSnapshotMetric().addValue(context.getSocketWriteCount());
			this.counters.getFifthSnapshotMetric().addValue(context.getSocketBytesWritten());
			this.counters.getSixthSnapshotMetric().addValue(context.getSocketWriteTime());
		}
	}
	
	public void recordCount(int count) {
		this.counters.getCountMetric().addValue(count);
	}
	
	public void recordHit() {
		this.counters.getHitsMetric().addValue(1L);
	}
	
	/**
	 * Maps exactly three diagnostic data types to metric names. Any other type, including null,
	 * throws IllegalArgumentException, so every public method below that takes a data type fails
	 * the same way.
	 */
	private String metricNameFor(ApplicationDiagnosticDataType dataType) {
		if (ApplicationDiagnosticDataType.TRACKED_OBJECT.equals(dataType)) {
			return strings[5]; 
		}
		if (ApplicationDiagnosticDataType.MEMORY.equals(dataType)) {
			return strings[4]; 
		}
		if (ApplicationDiagnosticDataType.COLLECTIONS.equals(dataType)) {
			return strings[3]; 
		}
		throw new IllegalArgumentException(strings[6] + dataType); 
	}

	public void recordCollectionSize(ApplicationDiagnosticDataType dataType, long timestamp, long value) {
		addToAggregation(metricNameFor(dataType), timestamp, value, BTPerformanceCounterType.COLLECTION_SIZE);
	}
	
	public void recordDeepSize(ApplicationDiagnosticDataType dataType, long timestamp, long value) {
		addToAggregation(metricNameFor(dataType), timestamp, value, BTPerformanceCounterType.DEEP_SIZE);
	}

	public void recordGrowthFactor(ApplicationDiagnosticDataType dataType, long timestamp, long value) {
		addToAggregation(metricNameFor(dataType), timestamp, value, BTPerformanceCounterType.GROWTH_FACTOR);
	}

	public void recordShallowSize(ApplicationDiagnosticDataType dataType, long timestamp, long value) {
		addToAggregation(metricNameFor(dataType), timestamp, value, BTPerformanceCounterType.SHALLOW_SIZE);
	}
	
	public void recordShallowSizeSample(ApplicationDiagnosticDataType dataType, long timestamp) {
		// Only registers the key with the CounterSet. No aggregated metric is created and no value
		// is added, unlike recordShallowSize.
		registerMetric(metricNameFor(dataType), timestamp, BTPerformanceCounterType.SHALLOW_SIZE);
		
	}

	public void recordInstanceCount(ApplicationDiagnosticDataType dataType, long timestamp, long value) {
		addToAggregation(metricNameFor(dataType), timestamp, value, BTPerformanceCounterType.INSTANCE_COUNT);
	}
	
	public void recordInstanceCountSample(ApplicationDiagnosticDataType dataType, long timestamp) {
		registerMetric(metricNameFor(dataType), timestamp, BTPerformanceCounterType.INSTANCE_COUNT);
	}
	
	public void recordErrorsPerMinute(long timestamp, int value) {
		// Errors per minute use a fixed metric name instead of the data-type mapping, so all such
		// values share one name per timestamp.
		addToAggregation(strings[2], timestamp, value, BTPerformanceCounterType.ERRORS_PER_MIN); 
		
	}
	
	public void recordEntry(TransactionContext5 context) {
		if (context.isIgnored() || context.isSuppressed()) {

			return;
		}
		this.counters.getEntriesMetric().addValue(1L);
	}

	public void recordExit(TransactionContext5 context) {
		if (context.isIgnored() || context.isSuppressed()) {

			return;
		}
		this.counters.getExitsMetric().addValue(1L);
	}
	
	public void recordSlowCall(TransactionContext5 context) {

		if (context.isIgnored() || context.isSuppressed()) {
			return;
		}
		this.counters.getSlowCallsMetric().addValue(1L); 
	}
	
	public void recordStall() {
		this.counters.getStallsMetric().addValue(1L);
	}

	
	/**
	 * No context check here, so durations are recorded even for ignored or suppressed
	 * transactions.
	 */
	public void recordDuration(long duration) {
		this.counters.getDurationMetric().addValue(duration);
	}
	
	public void recordTimeout() {
		this.counters.getTimeoutsMetric().addValue(1L);
	}
	
	public void recordSnapshot(TransactionNodeApi node) {
	    // Writes the same six counters as recordCall, but has no ignored or suppressed check.
	    if (node.hasSnapshot()) {

			this.counters.getFirstSnapshotMetric().addValue(node.getSocketReadCount());
			this.counters.getSecondSnapshotMetric().addValue(node.getSocketBytesRead());
			this.counters.getThirdSnapshotMetric().addValue(node.getSocketReadTime());
			this.counters.getFourthSnapshotMetric().addValue(node.getSocketWriteCount());
			this.counters.getFifthSnapshotMetric().addValue(node.getSocketBytesWritten());
			this.counters.getSixthSnapshotMetric().addValue(node.getSocketWriteTime());
		}
	}
	
	private void addToAggregation(String metricName, long timestamp, long value, BTPerformanceCounterType counterType) {
		AggregatedMetric metric = createMetric(metricName, timestamp, counterType);
		// When createMetric has logged a failure and returned null, the value is dropped silently.
		if (metric != null) {

			metric.addValue(value);
		}
	}
	
	public AggregatedMetric getDeepSizeMetric(ApplicationDiagnosticDataType dataType, long timestamp) {
		return createMetric(metricNameFor(dataType), timestamp, BTPerformanceCounterType.DEEP_SIZE);
	}
	
	public AggregatedMetric getCollectionSizeMetric(ApplicationDiagnosticDataType dataType, long timestamp) {
		return createMetric(metricNameFor(dataType), timestamp, BTPerformanceCounterType.COLLECTION_SIZE);
	}
	
	
	public AggregatedMetric createMetric(String metricName, long timestamp, BTPerformanceCounterType counterType) {
		
		// A new key is built on every call. Whether an existing metric is reused depends on how
		// getOrCreateMetric matches keys by counter type, name and timestamp.
		MetricKey key = new MetricKey(counterType,metricName, timestamp);
		try {
			return this.counters.getOrCreateMetric(key);
		} catch (MetricCollectionException e) {
			logger.warn(strings[1] + key.toString() + "" + e); 
		} catch (MetricDefinitionException e) {
			logger.warn(strings[0] + key.toString() + "" + e); 
		}
		// Both collection and definition failures end here after a warning, so callers of this
		// public method must handle null.
		return null;
	}
	
	protected void registerMetric(String metricName, long timestamp, BTPerformanceCounterType counterType) {
		
		MetricKey key = new MetricKey(counterType,metricName, timestamp);
		
		this.counters.register(key);
		

	}
	
	public void recordBlockCount(int current, TransactionContext5 context) {
		if (context.isIgnored() || context.isSuppressed()) {

			return;
		}
		// Block count is flushed like calls and call duration, and is skipped for ignored or
		// suppressed transactions.
		this.counters.getBlockCountMetric().addValueWithFlush(current, true);
	}
	
	public void recordThreadCount(int value)
	{
		this.counters.getThreadCountMetric().addValue(value);
	}
	
	public void recordQueueDepth(int value)
	{
		this.counters.getQueueDepthMetric().addValue(value);
	}
	
	public void recordPoolSize(int value)
	{
		this.counters.getPoolSizeMetric().addValue(value);
	}
	
	private static final String [] strings = { 
		decode(toChars("")), //$NON-NLS-1$
		decode(toChars("")), //$NON-NLS-1$ 
		decode(toChars("")), //$NON-NLS-1$ 
		decode(toChars("")), //$NON-NLS-1$ 
		decode(toChars("")), //$NON-NLS-1$ 
		decode(toChars("")), //$NON-NLS-1$ 
		decode(toChars(""))}; //$NON-NLS-1$

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input is XORed here before decode; longer inputs pass through
		// unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x6d;
		}
		return chars;
	}

	// Reverses the XOR encoding of the string constants.
	private static String decode(char[] chars) {
		// Each character is XORed with one of five keys, chosen by its index modulo 5, and the
		// result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 104;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 43;
				break;
			case 3:
				key = 73;
				break;
			default:
				key = 109;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
