/*
 * Records per-info-point call, response-time and error values, plus per-definition average
 * response time and calls per minute, into aggregators supplied by a MetricStore. A
 * TransactionMetrics holder is attached to each InfoPointDefinition on first use and reused after
 * that. Per-definition aggregators are created lazily through PerformanceMetricKey and
 * store.createMetric, then cached in the holder under the definition name. A depth counter is kept
 * alongside and is cleared together with the store by reset. At trace level, recordMetrics
 * compares the identities of the attached counters with those the collector currently returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.TransactionMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLookupException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import org.apache.log4j.Logger;

public class TransactionMetricsRecorder implements DiagnosticSink
{
	private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));

	private static final int UNIT = 1;
	/**
	 * Built once from the context's collector in the constructor; every aggregator this class
	 * hands out comes from it.
	 */
	private final MetricStore store;
	private final AgentContext2 agentContext;

	/**
	 * Grows only through incrementDepth and returns to 0 only in the constructor and reset.
	 */
	private int depth;
	private static final int DEPTH_LIMIT = 5;

	private static final String[] messages = { decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	public TransactionMetricsRecorder(AgentContext2 ctx)
	{
		this.agentContext = ctx;
		this.store = new MetricStore(ctx.getMetricCollector());
		this.depth = 0;
	}

	/**
	 * Clears the store and the depth together, so isDepthExceeded is false again right after a
	 * reset.
	 */
	public void reset()
	{
		this.store.reset();
		this.depth = 0;
	}

	public void flush()
	{
	}

	/**
	 * Counts one call and turns the flag into an error count of 0 or 1; for example,
	 * recordCall(250, true, ...) adds 1 call, 250 to time and 1 error.
	 */
	public void recordCall(long time, boolean isError, String name, InfoPointDefinition point)
	{
		recordMetrics(time, 1L, isError ? 1L : 0L, name, point);
	}

	public void recordMetrics(long time, long call, long error, String name, InfoPointDefinition point)
	{
		TransactionMetrics tm = point.getMetrics();
		// The first record for a point creates its holder and attaches it, so later records for
		// the same point skip this branch.
		if (tm == null)
		{
			if (LOGGER.isTraceEnabled())
			{
				LOGGER.trace(messages[13] + name);
			}

			tm = createMetrics(name, point);
		}
		tm.callCounter.addValue(call);
		tm.timeCounter.addValue(time);
		tm.errorCounter.addValue(error);
		if (LOGGER.isTraceEnabled())
		{
			// Identity hashes show which aggregator objects the holder writes into, for comparison
			// with the second trace line below.
			int ch = System.identityHashCode(tm.callCounter);
			int cht = System.identityHashCode(tm.timeCounter);
			int che = System.identityHashCode(tm.errorCounter);
			StringBuilder sb = new StringBuilder();
			sb.append(messages[8] + name);
			sb.append(messages[14]);
			sb.append(messages[12]).append(ch).append(messages[10]);
			sb.append(messages[9]).append(cht).append(messages[10]);
			sb.append(messages[7]).append(che);
			LOGGER.trace(sb.toString());

			// Compare with the aggregators the collector currently holds for the same specs
			MetricSpec m = this.store.getCallsSpec(name);
			MetricSpec m1 = this.store.getResponseTimeSpec(name);
			MetricSpec m2 = this.store.getErrorsSpec(name);
			// The collector is fetched again at trace time, so this shows what it holds now, not
			// what the store was built with.
			int e1 = resolveIdentity(m, this.agentContext.getMetricCollector());
			int e2 = resolveIdentity(m1, this.agentContext.getMetricCollector());
			int e3 = resolveIdentity(m2, this.agentContext.getMetricCollector());
			sb = new StringBuilder();
			sb.append(messages[11] + name);
			sb.append(messages[12] + e1).append(messages[10]);
			sb.append(messages[9] + e2).append(messages[10]);
			sb.append(messages[7] + e3);
			LOGGER.trace(sb.toString());
		}
	}

	/**
	 * Returns the identity hash of whatever aggregator the collector maps the spec to; a failed
	 * lookup is only logged.
	 */
	private int resolveIdentity(MetricSpec spec, MetricCollector c)
	{
		AggregatedMetric aggregator = null;
		try
		{
			aggregator = c.lookup(spec);
		}
		catch (MetricLookupException mle)
		{
			LOGGER.trace(messages[6] + spec.getName() + messages[5]);
		}
		// When the lookup threw, aggregator is still null and System.identityHashCode(null) is 0,
		// so 0 in the trace marks a spec the collector did not resolve.
		return System.identityHashCode(aggregator);
	}

	/**
	 * The calls, response-time and errors aggregators are all fetched from the store by name;
	 * attaching the holder to the point is what makes later getMetrics calls non-null.
	 */
	private TransactionMetrics createMetrics(String name, InfoPointDefinition point)
	{
		TransactionMetrics tm = new TransactionMetrics(this.store.getCallsMetric(name), this.store.getResponseTimeMetric(name), null, this.store
				.getErrorsMetric(name));

		point.setMetrics(tm);
		return tm;
	}

	/**
	 * Returns the cached aggregator for this definition name, or creates and caches one keyed by
	 * AVERAGE_RESPONSE_TIME, with definitionName as the metric name and infoPointName as the
	 * component.
	 */
	public AggregatedMetric getAverageResponseTime(String definitionName, String infoPointName, InfoPointDefinition definition)
	{
		TransactionMetrics tm = definition.getMetrics();
		if (tm == null)
		{
			tm = createMetrics(infoPointName, definition);
		}
		AggregatedMetric aggregator = tm.getAverageResponseTime(definitionName);
		PerformanceMetricKey key = null;
		try
		{
			// If creation throws, nothing is cached, so the next call tries again and this call
			// returns null.
			if (aggregator == null)
			{
				key = new PerformanceMetricKey(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, definitionName, infoPointName);

				aggregator = this.store.createMetric(key);
				tm.putAverageResponseTime(definitionName, aggregator);
			}
		}
		catch (MetricCollectionException mce)
		{
			// key is already set when createMetric throws, so the warning names the metric that
			// failed.
			LOGGER.warn(messages[3] + key + "", mce);
		}
		catch (MetricDefinitionException mde)
		{
			LOGGER.warn(messages[2] + key + "", mde);
		}
		return aggregator;
	}

	/**
	 * Relies on getAverageResponseTime for lazy creation; the value is added to the same
	 * aggregator on every call for this definition name.
	 */
	public void recordAverageResponseTime(String definitionName, long average, String infoPointName, InfoPointDefinition definition)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace(messages[15] + infoPointName + messages[16] + definitionName);
		}

		AggregatedMetric aggregator = getAverageResponseTime(definitionName, infoPointName, definition);
		aggregator.addValue(average);
	}

	/**
	 * Unlike the average-response-time path, creation and addValue both sit inside the try, so a
	 * creation failure drops this value after a warning instead of returning anything.
	 */
	public void recordCallsPerMin(String definitionName, long callsPerMin, String infoPointName, InfoPointDefinition definition)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace(messages[17] + infoPointName + messages[16] + definitionName);
		}

		TransactionMetrics tm = definition.getMetrics();
		if (tm == null)
		{
			tm = createMetrics(infoPointName, definition);
		}
		AggregatedMetric aggregator = tm.getCallsPerMin(definitionName);
		PerformanceMetricKey key = null;
		try
		{
			if (aggregator == null)
			{
				key = new PerformanceMetricKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, definitionName, infoPointName);

				aggregator = this.store.createMetric(key);
				tm.putCallsPerMin(definitionName, aggregator);
			}
			aggregator.addValue(callsPerMin);
		}
		catch (MetricCollectionException mce)
		{
			LOGGER.warn(messages[3] + key + "", mce);
		}
		catch (MetricDefinitionException mde)
		{
			LOGGER.warn(messages[2] + key + "", mde);
		}
	}

	/**
	 * Passes the definition to the store under the given info-point name; only trace logging is
	 * added here.
	 */
	public void registerDefinition(InfoPointMetricDefinition definition, String infoPointName)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace(messages[0] + definition + messages[1] + infoPointName);
		}

		this.store.addDefinition(definition, infoPointName);
	}

	public void registerTransaction(InfoPointDefinition definition)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace(messages[4] + definition.getName());
		}

		this.store.register(definition);
	}

	/**
	 * Compares with a literal 5, so it turns true after the sixth incrementDepth since the last
	 * reset; five increments still give false.
	 */
	public boolean isDepthExceeded()
	{
		return this.depth > 5;
	}

	public void incrementDepth()
	{
		this.depth += 1;
	}

	// Single-character constants get an extra mask on their first character
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		// Any other length, including empty, passes through; the array is a fresh copy from
		// toCharArray, so decode may write into it.
		if (chars.length == 1)
		{
			chars[0] ^= 0x34;
		}
		return chars;
	}

	// Removes the rotating XOR mask from an encoded string constant
	private static String decode(char[] chars)
	{
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			int key;
			// The key cycles with the index modulo 5; for example, index 3 uses key 127 and index
			// 5 starts again at 114.
			switch (i % 5)
			{
				case 0:
					key = 114;
					break;
				case 1:
					key = 115;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 127;
					break;
				default:
					key = 52;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
