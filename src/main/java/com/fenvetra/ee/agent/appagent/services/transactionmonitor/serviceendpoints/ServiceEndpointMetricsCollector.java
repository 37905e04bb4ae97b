/*
 * Measures one service endpoint call and feeds three aggregated metrics: average response time,
 * calls per minute and errors per minute. The constructor takes the start time, and recordCall
 * adds the time elapsed since then, one call and, on error, one error. The metrics are fetched
 * from the MetricCollector by names built from the endpoint id, lazily on the first recordCall or
 * onTransactionEnd. The endpoint's id must therefore be set before either runs. onTransactionEnd
 * adds an error record's count to errors per minute, at most once per instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.EndpointMetricNameBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.util.Clock;
import org.apache.log4j.Logger;

public class ServiceEndpointMetricsCollector {
	private static final Logger logger = Logger.getLogger(decode(prepare("")));

	private ServiceEndpoint endpoint;

	private com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector metricsProvider;

	private com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric averageResponseTime;
	private com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric callsPerMinute;
	private com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric errorsPerMinute;
	/**
	 * Constructed at 1000 and recorded at 1250, a call adds 250 to average response time; a second
	 * recordCall still measures from 1000.
	 */
	private long startTime;
	/**
	 * reported lets onTransactionEnd act only once; initialized is true only after all three
	 * metrics were fetched.
	 */
	private volatile boolean reported = false;
	private volatile boolean initialized = false;

	private static final String strings[] = {decode(prepare(""))
			, decode(prepare(""))
			, decode(prepare(""))
			, decode(prepare(""))
			, decode(prepare(""))
			, decode(prepare(""))
			, decode(prepare(""))
			}
			;
	/**
	 * On either exception the error is logged and rethrown and initialized stays false, so the
	 * next caller retries; a metric fetched before the failure stays assigned.
	 */
	private void initMetrics() throws com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException, com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException {
		try{
			averageResponseTime = metricsProvider.getMetric(new EndpointMetricNameBuilder(Long.valueOf(endpoint.getId()).longValue(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).build());
			callsPerMinute = metricsProvider.getMetric(new EndpointMetricNameBuilder(Long.valueOf(endpoint.getId()).longValue(), BTPerformanceCounterType.CALLS_PER_MIN).build());
			errorsPerMinute = metricsProvider.getMetric(new EndpointMetricNameBuilder(Long.valueOf(endpoint.getId()).longValue(), BTPerformanceCounterType.ERRORS_PER_MIN).build());
		}catch(com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException mE){
			logger.error(strings[1], mE);
			throw mE;
		}catch(com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException mE){
			logger.error(strings[2], mE);
			throw mE;
		}
		initialized = true;
	}

	public ServiceEndpoint getEndpoint() {
		return endpoint;
	}

	public ServiceEndpointMetricsCollector(ServiceEndpoint endpoint, com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector metricsProvider) {
		startTime = Clock.now();
		this.endpoint = endpoint;
		this.metricsProvider = metricsProvider;
	}

	/**
	 * Lookup exceptions from initMetrics reach the caller;
	 * ServiceEndpointDetector.finishCollecting catches and logs them.
	 */
	public void recordCall(boolean isError) throws com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException, com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException {
		if (!initialized) {
			initMetrics();
		}

		long timeDiff = Clock.now() - startTime;
		averageResponseTime.addValue(timeDiff);
		callsPerMinute.addValue(1L);
		if (isError) {
			errorsPerMinute.addValue(1L);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(strings[6], endpoint.getId(), timeDiff, Clock.now()
					, startTime, isError));
		}

	}

	/**
	 * The first call sets reported before initialising, so if initialisation fails here the
	 * record's count is logged away and later calls will not retry it.
	 */
	public void onTransactionEnd(ErrorRecord errorRecord) {

		if (logger.isDebugEnabled()) {
			logger.debug(strings[5] + errorRecord.getDisplayName() + strings[3] + errorRecord.getDescription());
		}

		if (reported) {
			return;
		}
		reported = true;

		if (!initialized) {
			try {
				initMetrics();
			} catch (com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException e) {
				logger.error(strings[4], e);
				return;
			} catch (com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException e) {
				logger.error(strings[4], e);
				return;
			}
		}


		// Adds the record's own count, separate from the single error recordCall adds for an error
		// call.
		errorsPerMinute.addValue(errorRecord.getCount());
	}


	@Override
	public String toString() {
		// Formats the endpoint id into the stored pattern.
		return String.format(strings[0], endpoint.getId());
	}

	// XOR each character with a repeating five-value key
	private static String decode(char[] arr) {
		// Same position-keyed XOR scheme with this file's keys, overwriting the array and
		// returning the interned string.
		for (int i = 0; (arr.length) > i; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 36;
					break;
			}
			arr[i] = (char) (arr[i] ^ key);
		}
		return new String(arr).intern();
	}

	private static char[] prepare(String str) {
		// A single-character input is also XORed with 0x24 before decode.
		char[] chars = str.toCharArray();

		if(chars.length == 1){
			chars[0] = (char)(chars[0] ^ 0x24);
		}
		return chars;
	}
}
