/*
 * Finds the service endpoint for a transaction entry and starts metric collection for it. Three
 * resolvers are tried in a fixed order, and the first endpoint one of them returns is registered
 * with the endpoint store and given a metrics collector on the supplied TransactionContext3.
 * detectEndpoint serves synchronous entries: it first checks store eligibility and that the
 * handler's rules have something enabled. detectAsyncEndpoint builds an ASYNC endpoint from a name
 * instead of resolving rules. finishCollecting is meant to run afterwards, at transaction end, to
 * record one call on the collector held by the current thread's context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import org.apache.log4j.Logger;

public class ServiceEndpointDetector implements ServiceEndpointFactory {
    private static final Logger logger = Logger.getLogger(decode(prepare("")));
    private static final int DETECTOR_COUNT = 3;

    private static final int FIRST_INDEX = 0;
    private static final int SECOND_INDEX = 1;
    private static final int THIRD_INDEX = 2;
    /**
     * Built once at class load and shared by every instance; the array order is the priority
     * findEndpoint uses: custom match, then ServiceEndpointResolver2, then discovery config.
     */
    private static final ServiceEndpointResolver[] detectors = createDetectors();


    /**
     * Slots are filled by fixed index, so adding a resolver needs DETECTOR_COUNT raised too, or
     * the assignment throws ArrayIndexOutOfBoundsException during class initialisation.
     */
    private static ServiceEndpointResolver[] createDetectors() {
        ServiceEndpointResolver[] detectors = new ServiceEndpointResolver[DETECTOR_COUNT];

        detectors[FIRST_INDEX] = new CustomMatchServiceEndpointResolver();
        detectors[SECOND_INDEX] = new ServiceEndpointResolver2();
        detectors[THIRD_INDEX] = new DiscoveryConfigServiceEndpointResolver();

        return detectors;
    }

    /**
     * Index 0 is the error text in finishCollecting, 1 is a format taking the endpoint id and the
     * snapshot id, and 2 and 3 frame the debug line printed when a resolver matches.
     */
    private static final String[] messages =
    {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };


    /**
     * Returns the shared array itself, so writing into it changes resolution for every detector
     * instance.
     */
    public static ServiceEndpointResolver[] getDetectors() {
        return detectors;
    }


    /**
     * Returns without effect for a null endpoint or one with metrics disabled. The store supplies
     * the id; when it returns null, nothing is set on the endpoint, context or snapshot.
     */
    protected void startCollecting(TransactionContext3 tranContext, TransactionContext5 snapContext, TransactionMonitor agentContext, ServiceEndpointStore serviceEndpointStore, ServiceEndpoint endpoint) {
        if (null == endpoint) {
            return;
        }

        if (endpoint.isMetricsDisabled()) {
            return;
        }

        // The stored id must be set on the endpoint before the collector first records, because
        // the collector builds its metric names from endpoint.getId() when it first records or is
        // notified.
        Long endPointId = serviceEndpointStore.store(endpoint);
        if (null != endPointId) {
            endpoint.setId(endPointId);

            ServiceEndpointMetricsCollector metricsCollector;
            //add metrics collectors for recording the metrics for this result
            com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector metricsProvider = agentContext.getServiceContext().getAgentContext().getMetricCollector();
            metricsCollector = new ServiceEndpointMetricsCollector(endpoint, metricsProvider);
            // Replaces any collector already on the context; finishCollecting records on it only
            // when the context reports a positive endpoint metrics count.
            tranContext.setEndpointCollector(metricsCollector);
            tranContext.addEndpointMetrics(endpoint);
            // The snapshot context is optional; when present, it and its snapshot (if any) both
            // receive the same endpoint id.
            if (null != snapContext) {
                snapContext.setServiceEndpointId(endPointId);
                Snapshot snapshot = snapContext.getSnapshot();
                if(null!= snapshot){
                	if (logger.isDebugEnabled()) {
                        logger.debug(String.format(messages[SECOND_INDEX], endPointId, snapshot.getId()));
                    }
                	snapshot.setServiceEndpointId(endPointId);
                }
            }

        }
    }

    /**
     * Asks each non-null resolver in array order and stops at the first non-null endpoint, so
     * later resolvers are never consulted after a match; returns null for null rules or when none
     * matches.
     */
    protected ServiceEndpoint findEndpoint(ServiceEndpointMatchRules rules, TransactionContext2 tranContext, MatchPointMatcher matchPointMatcher, EntryPointHandler entryPointHandler, InterceptorHandler interceptorHandler) {
        if (rules == null) {
            return null;
        }

        ServiceEndpoint endpoint = null;

        ServiceEndpointResolver[] detectors = getDetectors();

        for (ServiceEndpointResolver detector : detectors) {
            if (detector == null) {
                continue;
            }
            endpoint = detector.resolve(rules, tranContext, matchPointMatcher, entryPointHandler, interceptorHandler);
            if (endpoint != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[3] + endpoint + messages[THIRD_INDEX] + rules);
                }
                break;
            }
        }
        return endpoint;
    }


    /**
     * Returns null and registers nothing when the store rejects the transaction or no include,
     * exclude or match-config rule is enabled. With a null tranContext no resolver runs and
     * startCollecting receives null, which it ignores. obj, className, methodName, params and
     * entryPointType are not read.
     */
    public ServiceEndpoint detectEndpoint(TransactionContext3 transaction, TransactionContext5 snapContext, Object obj, String className, String methodName, Object[] params, int entryPointType, TransactionMonitor tContext, EntryPointHandler entryPointHandler, InterceptorHandler interceptorHandler, MatchPointMatcher matchPointMatcher, TransactionContext2 tranContext) {

        ServiceEndpointStore serviceEndpointStore = tContext.getServiceEndpointStore();
        if (!serviceEndpointStore.isEligible(transaction)) {
            return null;
        }

        ServiceEndpoint endpoint = null;
        ServiceEndpointMatchRules rules = entryPointHandler.getServiceEndpoints();
        if (null == rules || !rules.hasAnyRules()) {
            return null;
        }

        if(null != tranContext) {
            endpoint = findEndpoint(entryPointHandler.getServiceEndpoints(), tranContext, matchPointMatcher, entryPointHandler, interceptorHandler);
        }
        startCollecting(transaction, snapContext, tContext, serviceEndpointStore, endpoint);

        return endpoint;
    }

    /**
     * Gated by the store's isEnabled instead of per-transaction eligibility. The context name wins
     * and the object's name is the fallback; a null or empty result gives null. For example, a
     * null context name and an object name of "Worker" yields an ASYNC endpoint "Worker" collected
     * on the thread context.
     */
    public ServiceEndpoint detectAsyncEndpoint(Object obj, String className, String methodName, Object[] params, int entryPointType, ExitCallContext2 context, TransactionContext5 transactionContext, TransactionMonitor tContext) {
        ServiceEndpointStore serviceEndpointStore = tContext.getServiceEndpointStore();
        if (!serviceEndpointStore.isEnabled()) {
            return null;
        }

        String name = context.getName();
        if (null == name) {
            name = CustomActivityUtil.getObjectName(obj);
        }

        ServiceEndpoint endpoint = null;
        if (name != null && name.length() > 0) {
            endpoint = new ServiceEndpoint(name, ServiceEndpointType.ASYNC);
            TransactionContext5 snapContext = context.getTransaction();
            startCollecting(tContext.getThreadContext(), snapContext, tContext, tContext.getServiceEndpointStore(), endpoint);
        }
        return endpoint;

    }

    /**
     * Any Throwable, including metric lookup failures raised by recordCall, is logged and
     * swallowed, so ending the transaction never fails here.
     */
    public void finishCollecting(boolean isErrorTransaction) {
        try {
            TransactionContext3 tContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
            long tCount = tContext.endpointMetricsCount();
            if (tCount > 0) {
                ServiceEndpointMetricsCollector collector = tContext.getEndpointCollector();
                if (collector != null) {
                    collector.recordCall(isErrorTransaction);
                }
                // Runs whenever the count is positive, even if no collector was set.
                tContext.takeEndpointMetrics();
            }
        } catch (Throwable t) {
            this.logger.error(messages[FIRST_INDEX], t);
        }
    }

	// XOR each character with a repeating five-value key
	private static String decode(char[] arr) {
		// The passed array is overwritten in place; index i takes the key for i mod 5, so index 7
		// uses the third key. Interning makes equal results share one instance.
		for (int i = 0; (arr.length) > i; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 20;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 21;
					break;
			}
			arr[i] = (char) (arr[i] ^ key);
		}
		return new String(arr).intern();
	}

	/**
	 * A single-character input is also XORed with 0x15 before decode; empty or longer inputs pass
	 * through unchanged.
	 */
	private static char[] prepare(String str) {
		char[] chars = str.toCharArray();

		if(chars.length == 1){
			chars[0] = (char)(chars[0] ^ 0x15);
		}
		return chars;
	}
}
