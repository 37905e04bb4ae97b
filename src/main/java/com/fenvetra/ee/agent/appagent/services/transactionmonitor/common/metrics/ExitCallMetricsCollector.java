/*
 * Keeps exit-call counters for each exit point, and sends cross-application call metrics to a
 * recorder that is created only when first needed. Counters live in a two-level map, keyed first
 * by exit point name and then by exit point type, and are created on demand with putIfAbsent so
 * that concurrent callers settle on one instance. recordCall and recordErrors look up or create
 * the counter set there and update it. reportPending and reportAll walk the map, then clear or
 * finish the recorder. reportResponseTimeAndCalls and reportErrors read the current thread's
 * CrossAppBreadCrumb from the TransactionMonitor and turn it into recorder entries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb.CallType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.Formatter;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

public class ExitCallMetricsCollector implements DiagnosticSink {

	private static final Logger logger;
	private final MetricCollector metricRegistry;
    /**
     * Outer map keyed by exit point name, inner maps keyed by exit point type; the constructor
     * builds the outer one as a BoundedCacheMap with 50 as its first argument.
     */
    private final ActiveRequestMap<String, ActiveRequestMap<TransactionExitPointType, ExitPointMetrics>> metricsByName;
	/**
	 * Volatile so that the double-checked creation in getOrCreateAggregator makes a fully built
	 * recorder visible to other threads; stays null until the first cross-app record.
	 */
	private volatile CrossAppMetricsRecorder aggregator;
    private final TransactionMonitor transactionContext;

	public ExitCallMetricsCollector(AgentContext2 appAgent, TransactionMonitor transactionContext)
	{
		this.metricRegistry = appAgent.getMetricCollector();
		this.transactionContext = transactionContext;
		metricsByName = new BoundedCacheMap(50, encodedStrings[1], encodedStrings[0]);
	}

	/**
	 * Lets the exit point entries flush their pending values, then clears the recorder if one has
	 * been created; if none exists yet, only the map walk runs.
	 */
	public void reportPending() {
		int flags = AgentFlags.ENABLED_FLAG;
	    for (ActiveRequestMap<TransactionExitPointType, ExitPointMetrics> metricByType : metricsByName.values())
	    {
            for (ExitPointMetrics exitPointMetrics : metricByType.values()) {
                exitPointMetrics.reportPending();
                if (flags != 0) {
                    break;
                }
            }
            if (flags != 0) {
                break;
            }
	    }

		if (aggregator != null) {
			aggregator.clear();
		}
	}

	/**
	 * Same walk as reportPending, but calls reportAll on each entry and finishes the recorder
	 * instead of clearing it.
	 */
	public void reportAll() {
		int flags = AgentFlags.ENABLED_FLAG;
        for (ActiveRequestMap<TransactionExitPointType, ExitPointMetrics> metricsByType : metricsByName.values())
        {
            for (ExitPointMetrics exitPointMetrics : metricsByType.values()) {
                exitPointMetrics.reportAll();
                if (flags != 0) {
                    break;
                }
            }
            if (flags != 0) {
                break;
            }
        }

		if (aggregator != null) {
			aggregator.finish();
		}
	}

	/**
	 * All values are passed through unchanged; target only matters when the entry is first
	 * created, so a later call with a different target reuses the existing entry.
	 */
	public void recordCall(String exitPointName, TransactionExitPointType exitPointType, String target, 
            boolean timed, long requestCount, int count, int errors, boolean nano, long minTime, long maxTime)
			throws MetricDefinitionException, MetricCollectionException {
		ExitPointMetricSet exitPointMetrics = getOrCreateCounter(exitPointName, exitPointType, target);
		exitPointMetrics.recordCall(timed, requestCount, count, errors, nano, minTime, maxTime);
	}

	public void recordErrors(String exitPointName, TransactionExitPointType exitPointType, String target, 
            boolean timed, int requestCount, boolean nano, boolean convert)
			throws MetricDefinitionException, MetricCollectionException {
		ExitPointMetricSet exitCounters = this.getOrCreateCounter(exitPointName, exitPointType, target);
        updateStats(timed, requestCount, nano, exitCounters, convert);
	}

	/**
	 * Each level does a get, then putIfAbsent on a miss; if another thread inserted first, its
	 * value is kept and the one built here is no longer used, so one ExitPointMetrics exists per
	 * name and type. Example: two threads both miss "db" and each build an inner map; only the
	 * first putIfAbsent stores its map, and both threads carry on with that one.
	 */
	private ExitPointMetricSet getOrCreateCounter(String exitPointName, TransactionExitPointType exitPointType, String target)
			throws MetricCollectionException, MetricDefinitionException {
	    ActiveRequestMap<TransactionExitPointType, ExitPointMetrics> byName = metricsByName.get(exitPointName);
		if (byName == null) {
			byName = new ActiveRequestMap<TransactionExitPointType, ExitPointMetrics>(
					ConfigKeys.sizeOf(TransactionExitPointType.class));
			ActiveRequestMap<TransactionExitPointType, ExitPointMetrics> existingByName = metricsByName.putIfAbsent(exitPointName, byName);
            if (existingByName != null) {
                byName = existingByName;
            }
        }

		ExitPointMetrics exitPointMetrics = byName.get(exitPointType);
		if (exitPointMetrics == null) {
			exitPointMetrics = new ExitPointMetrics(metricRegistry, exitPointName, exitPointType, target);
            ExitPointMetrics existingExitPointMetrics = byName.putIfAbsent(exitPointType, exitPointMetrics);
            if (existingExitPointMetrics != null) {
                exitPointMetrics = existingExitPointMetrics;
            }

		}
		return exitPointMetrics.getMetricSet();
	}

    /**
     * Counts one call whether or not timed is set. When timed and convert are both true,
     * requestCount goes unchanged to the nanosecond response-time metric and through
     * Formatter.nanosToMillis to the millisecond one; without convert it goes directly to the
     * millisecond metric.
     */
    private void updateStats(boolean timed, int requestCount, boolean nano, ExitPointMetricSet exitCounters, boolean convert) {
        exitCounters.getCallCounter().addValue(1L);

        if (timed) {
            if (convert) {
                exitCounters.getNanosResponseTime().addValue(requestCount);
                exitCounters.getResponseTimeMetric().addValue(Formatter.nanosToMillis(requestCount));
                if (AgentFlags.ENABLED_FLAG != 0) {
                    exitCounters.getResponseTimeMetric().addValue(requestCount);
                }
            } else {
                exitCounters.getResponseTimeMetric().addValue(requestCount);
            }

            if (nano) {
                exitCounters.getErrorCounter().addValue(1L);
            }
        }
    }

	public void recordExitCall(String applicationName, String hierarchyTierName, TransactionExitPointType exitPointType, String exitPointName, 
            BTPerformanceCounterType counterType, String targetApp, String targetTier, String targetEntity, String transactionName, CallType callType) {
        // Records a value of 1 for the call; recordTimedExitCall passes the duration in that same
        // slot instead.
        CrossAppMetricsRecorder exitCallAggregator = getOrCreateAggregator();

        exitCallAggregator.recordCallMetrics(applicationName, hierarchyTierName, exitPointType,
                exitPointName, counterType, targetApp, targetTier, targetEntity, transactionName, callType, 1L);
	}

    public void recordTimedExitCall(String applicationName, String hierarchyTierName, TransactionExitPointType exitPointType, String exitPointName, 
            BTPerformanceCounterType counterType, String targetApp, String targetTier, String targetEntity, String transactionName, CallType callType, long duration) {

		CrossAppMetricsRecorder exitCallAggregator = getOrCreateAggregator();
        exitCallAggregator.recordCallMetrics(applicationName, hierarchyTierName, exitPointType,
                exitPointName, counterType, targetApp, targetTier, targetEntity, transactionName, callType, duration);
	}

	/**
	 * Double-checked locking: the unsynchronized read avoids taking the lock once the recorder
	 * exists, and the second check inside the lock stops two threads that both saw null from each
	 * building one.
	 */
	private CrossAppMetricsRecorder getOrCreateAggregator() {
		if (aggregator == null) {
			synchronized (this) {
				if (aggregator == null) {
					aggregator = new CrossAppMetricsRecorder(this.metricRegistry);
				}
			}
		}

		return aggregator;
	}

	/**
	 * Returns without recording when the current thread has no breadcrumb. Otherwise it records
	 * the time since the breadcrumb's start as average response time and one call per minute.
	 * Example: start 1000 and Clock.now() 1250 give a duration of 250.
	 */
	public void reportResponseTimeAndCalls() {
		CrossAppBreadCrumb crossBreadCrumb = transactionContext.getThreadContext().getCrossAppBreadCrumb();
		if (crossBreadCrumb != null) {
            String applicationName = crossBreadCrumb.getCallerApplication();
            String hierarchyTierName = crossBreadCrumb.getCallerTier();
            TransactionExitPointType exitPointType = crossBreadCrumb.getExitPointType();
            String exitPointName = crossBreadCrumb.getName();
            String targetApp = crossBreadCrumb.getTargetApplication();
            String targetTier = crossBreadCrumb.getTargetTier();
            String targetEntity = crossBreadCrumb.getTargetEntity();
            CallType callType = crossBreadCrumb.getCallType();
            String transactionName = crossBreadCrumb.getTransactionName();

			this.recordTimedExitCall(applicationName, hierarchyTierName, exitPointType, exitPointName, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                    targetApp, targetTier, targetEntity, transactionName, callType, Clock.now() - crossBreadCrumb.getStartTime());

			this.recordExitCall(applicationName, hierarchyTierName, exitPointType, exitPointName, BTPerformanceCounterType.CALLS_PER_MIN,
                    targetApp, targetTier, targetEntity, transactionName, callType);

			// Clearing the breadcrumb after both records means a repeated call on the same thread
			// returns early instead of counting the call twice.
			transactionContext.getThreadContext().setCrossAppBreadCrumb((CrossAppBreadCrumb)null);
		}
	}

	/**
	 * Unlike reportResponseTimeAndCalls, this leaves the breadcrumb in place, so a later
	 * reportResponseTimeAndCalls on the same thread can still record time and calls.
	 */
	public void reportErrors() {
		CrossAppBreadCrumb crossAppBreadCrumb = transactionContext.getThreadContext().getCrossAppBreadCrumb();
		if (crossAppBreadCrumb != null) {
            String applicationName = crossAppBreadCrumb.getCallerApplication();
            String hierarchyTierName = crossAppBreadCrumb.getCallerTier();
            TransactionExitPointType exitPointType = crossAppBreadCrumb.getExitPointType();
            String exitPointName = crossAppBreadCrumb.getName();
            String targetApp = crossAppBreadCrumb.getTargetApplication();
            String targetTier = crossAppBreadCrumb.getTargetTier();
            String targetEntity = crossAppBreadCrumb.getTargetEntity();
            CallType callType = crossAppBreadCrumb.getCallType();
            String transactionName = crossAppBreadCrumb.getTransactionName();

            this.recordExitCall(applicationName, hierarchyTierName, exitPointType, exitPointName, BTPerformanceCounterType.ERRORS_PER_MIN,
                    targetApp, targetTier, targetEntity, transactionName, callType);
		}
	}

	/**
	 * A one-character input has its character XORed once here, before the positional pass.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 50;
		}
		return decode(chars);
	}

	/**
	 * Writes into the passed array itself, XORing each character with a value chosen by its index
	 * modulo 5, and interns the result.
	 */
	private static String decode(char[] chars) {
		char[] clone = chars;
		int i = 0;
		for (int size = chars.length; i < size; i++) {
			clone[i] = (char) (chars[i] ^ ((i % 5 == 1) ? 100 : (i % 5 == 2) ? 91
					: (i % 5 == 3) ? 84 : 50));
		}
		String output = new java.lang.String(chars);
		return output.intern();
	}

	/**
	 * Built during class initialization; its entries are passed to the BoundedCacheMap in the
	 * constructor.
	 */
	private static final String[] encodedStrings = new String[] {

	decode(""),

	decode(""),

	};

	static {
		logger = Logger.getLogger(decode(""));
	}
}
