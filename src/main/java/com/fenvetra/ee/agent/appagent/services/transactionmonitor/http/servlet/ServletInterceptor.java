/*
 * Turns intercepted servlet calls into HTTP request transactions and ties them to the thread's
 * caller trace entry. A call is accepted by matchesInterceptedCall only if a request attribute is
 * empty. createTransaction then attaches request data, onEntryPointCreated links it to a new or
 * existing trace entry, and bindEntryPoint registers the call type and fills the snapshot. At
 * method end, matched servlet rules update a business transaction's count and time metrics and
 * raise a bounded number of warning events per rule. Each instance registers itself as a
 * configuration listener, and a rules update clears those per-rule counts. Subclasses override
 * getRequest, getResponse and createRequestTransaction for other argument layouts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;

public class ServletInterceptor extends AbstractEntryPointInterceptor implements ConfigListener {
    private static final Logger logger;
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    /**
     * Prepended to the request name when bindEntryPoint registers the target class's call type;
     * subclasses can override getTypePrefix.
     */
    public static final String typePrefix;
    private static final int MAX_RULE_EVENTS = 5;
    /**
     * Number of warning events already sent for each servlet match rule, read and bumped in
     * reportRuleEvent and emptied by updateRules.
     */
    private final BoundedCache<ServletMatchRule, Integer> ruleEventCounts;
    /**
     * Ten strings used as config keys, property names, snapshot and event-map keys, log text and a
     * class name to skip.
     */
    private static final String[] lookupStrings;
    
    static {
        // Every string goes through decodeString, and a one-char array first gets an extra XOR
        // with ','.
        final String[] array = new String[10];
        final char[] charArray = "".toCharArray();
        // Only an array of exactly one char gets this extra step; longer or empty arrays go
        // straight to decodeString.
        if (charArray.length == 1) {
            charArray[0] ^= ',';
        }
        description = decodeString(charArray);
        final char[] charArray2 = "".toCharArray();
        if (charArray2.length == 1) {
            charArray2[0] ^= ',';
        }
        typePrefix = decodeString(charArray2);
        final char[] charArray3 = "".toCharArray();
        if (charArray3.length == 1) {
            charArray3[0] ^= ',';
        }
        name = decodeString(charArray3);
        final char[] charArray4 = "".toCharArray();
        if (charArray4.length == 1) {
            charArray4[0] ^= ',';
        }
        array[0] = decodeString(charArray4);
        final char[] charArray5 = "".toCharArray();
        if (charArray5.length == 1) {
            charArray5[0] ^= ',';
        }
        array[1] = decodeString(charArray5);
        final char[] charArray6 = "".toCharArray();
        if (charArray6.length == 1) {
            charArray6[0] ^= ',';
        }
        array[2] = decodeString(charArray6);
        final char[] charArray7 = "".toCharArray();
        if (charArray7.length == 1) {
            charArray7[0] ^= ',';
        }
        array[3] = decodeString(charArray7);
        final char[] charArray8 = "".toCharArray();
        if (charArray8.length == 1) {
            charArray8[0] ^= ',';
        }
        array[4] = decodeString(charArray8);
        final char[] charArray9 = "".toCharArray();
        if (charArray9.length == 1) {
            charArray9[0] ^= ',';
        }
        array[5] = decodeString(charArray9);
        final char[] charArray10 = "".toCharArray();
        if (charArray10.length == 1) {
            charArray10[0] ^= ',';
        }
        array[6] = decodeString(charArray10);
        final char[] charArray11 = "".toCharArray();
        if (charArray11.length == 1) {
            charArray11[0] ^= ',';
        }
        array[7] = decodeString(charArray11);
        final char[] charArray12 = "".toCharArray();
        if (charArray12.length == 1) {
            charArray12[0] ^= ',';
        }
        array[8] = decodeString(charArray12);
        final char[] charArray13 = "".toCharArray();
        if (charArray13.length == 1) {
            charArray13[0] ^= ',';
        }
        array[9] = decodeString(charArray13);
        lookupStrings = array;
        final char[] charArray14 = "".toCharArray();
        if (charArray14.length == 1) {
            charArray14[0] ^= ',';
        }
        // The logger takes its own string rather than reusing name.
        logger = Logger.getLogger(decodeString(charArray14));
        interceptorId = FastInterceptorClassRegistry.Id.ServletInterceptor.ordinal();
    }
    
    /**
     * ruleEventCounts is assigned before registration, so any config callback on this instance
     * finds the map present. The listener key is lookupStrings[8], and every instance, subclass
     * instances included, registers separately.
     */
    public ServletInterceptor() {
        this.ruleEventCounts = new BoundedCache<ServletMatchRule, Integer>();
        JavaAgent.getInstance().getKernel().getConfigManager().registerConfigDataChangeListener(ServletInterceptor.lookupStrings[8], this);
    }
    
    public int getInterceptorId() {
        return ServletInterceptor.interceptorId;
    }
    
    /**
     * Returns null for a null invokedObject, so static or target-less calls get no request data.
     * The request comes from getRequest so that subclass argument layouts apply.
     */
    @Override
    protected TransactionContext2 createTransaction(final TransactionContext3 transactionContext, final Object invokedObject, final String className, final String methodName, final Object[] params, final int n) {
        TransactionContext2 entryPoint = null;
        if (null != invokedObject) {
            entryPoint = this.createRequestTransaction(transactionContext, this.getRequest(params), invokedObject, className);
        }
        return entryPoint;
    }
    
    /**
     * With no caller trace entry, it asks the monitor to create one from the request and response.
     * Only a non-null result gets the request data and nested flag and counts as bound. Outside
     * legacy mode it then passes whatever entry the context now holds to applyStateFlags and
     * returns. Otherwise an existing entry is bound only if it has no request yet.
     */
    @Override
    protected void onEntryPointCreated(final TransactionContext2 entryPoint, final TransactionContext3 transactionContext, final Object invokedObject, final String className, final String methodName, final Object[] params, final boolean nested) {
        final HttpRequestData requestTransaction = (HttpRequestData)entryPoint;
        final Object request = this.getRequest(params);
        final Object response = this.getResponse(params);
        boolean bound = false;
        final TransactionContext4 callerTraceEntry = transactionContext.getCallerTraceEntry();
        if (callerTraceEntry == null) {
            final TransactionContext4 newTransaction = TransactionMonitorService3.getTransactionMonitor().createTransactionContext(request, response, TransactionEntryPointType.SERVLET, BusinessTransactionType.SERVLET);
            if (newTransaction != null) {
                newTransaction.setHttpRequest(requestTransaction);
                newTransaction.setNested(nested);
                bound = true;
            }
            if (!AgentFlags.legacyMode) {
                // Re-reads the caller trace entry from the context instead of passing
                // newTransaction, so it uses whatever entry the context holds after creation.
                this.applyStateFlags(bound, requestTransaction, transactionContext.getCallerTraceEntry());
                return;
            }
        }
        // The first request bound to an entry is kept. A later servlet call on the same entry
        // leaves request, response and request data unchanged and reports bound as false.
        if (callerTraceEntry.getHttpRequest() == null) {
            callerTraceEntry.setHttpRequest(requestTransaction);
            callerTraceEntry.setRequestObject(request);
            callerTraceEntry.setResponseObject(response);
            bound = true;
        }
        this.applyStateFlags(bound, requestTransaction, transactionContext.getCallerTraceEntry());
    }
    
    /**
     * The default layout is (request, response, ...). params must have at least one element here
     * and two for getResponse, or an index exception is thrown.
     */
    protected Object getRequest(final Object[] params) {
        return params[0];
    }
    
    protected Object getResponse(final Object[] params) {
        return params[1];
    }
    
    /**
     * Skips targets that are null or whose class name equals lookupStrings[7]. Otherwise it
     * registers the target class as a SERVLET call type labelled with the prefix plus the request
     * name: with prefix "P" and name "/a" the label is "P/a". It always records the request URL in
     * the snapshot, but the full collection runs only when property lookupStrings[6] is enabled.
     */
    @Override
    protected void bindEntryPoint(final TransactionContext3 transactionContext, final String className, final TransactionContext2 entryPoint) {
        final HttpRequestData httpRequestData = (HttpRequestData)entryPoint;
        final Object target = httpRequestData.getTarget();
        if (target == null) {
            return;
        }
        if (target.getClass().getName().equals(ServletInterceptor.lookupStrings[7])) {
            return;
        }
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(target.getClass().getName(), CallType.SERVLET, this.getTypePrefix() + httpRequestData.getRequestName());
        final Snapshot snapshot = transactionContext.getTransaction().getSnapshot();
        snapshot.addProperty(ServletInterceptor.lookupStrings[4], httpRequestData.getRequestUrl());
        if (TransactionMonitorService3.getTransactionMonitor().getPropertyStore().isEnabled(ServletInterceptor.lookupStrings[6])) {
            ServletRequestCollector.collectAll(httpRequestData, snapshot);
        }
    }
    
    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SERVLET;
    }
    
    public String getName() {
        return ServletInterceptor.name;
    }
    
    public String getDescription() {
        return ServletInterceptor.description;
    }
    
    protected String getTypePrefix() {
        return ServletInterceptor.typePrefix;
    }
    
    /**
     * The marked flag is cleared before attach, so an instance that getOrCreate hands back from
     * the context starts unmarked.
     */
    protected HttpRequestData createRequestTransaction(final TransactionContext3 transactionContext, final Object request, final Object target, final String className) {
        final HttpRequestData httpRequestData = transactionContext.getOrCreate(HttpRequestData.class);
        httpRequestData.setMarked(false);
        return httpRequestData.attach(request, target, className);
    }
    
    /**
     * A null params array or null request leaves the attribute null, which still counts as a
     * match. Only a non-empty value of attribute lookupStrings[9] on the request rejects the call.
     */
    @Override
    protected boolean matchesInterceptedCall(final Object invokedObject, final String className, final String methodName, final Object[] params) {
        String attribute = null;
        if (params != null) {
            final Object request = this.getRequest(params);
            if (request != null) {
                attribute = ReflectiveRequestAccessor.getInstance().getAttribute(request, ServletInterceptor.lookupStrings[9]);
            }
        }
        return StringUtils.isEmpty(attribute);
    }
    
    /**
     * Metrics and a rule event are produced only when a caller trace entry exists, the context has
     * no current transaction, and a servlet rule matched. Both run before the superclass end step,
     * which is always called.
     */
    @Override
    public void onMethodEndTracked(final Object beginState, final Object invokedObject, final String className, final String methodName, final Object[] params, final Throwable t, final Object returnValue, final int n) {
        final TransactionContext3 context = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
        final TransactionContext5 nestedContext = context.getTransaction();
        final TransactionContext4 transaction = context.getCallerTraceEntry();
        if (transaction != null && nestedContext == null && transaction.isRuleMatched()) {
            this.updateMetrics(transaction);
            this.reportRuleEvent(transaction);
        }
        super.onMethodEndTracked(beginState, invokedObject, className, methodName, params, t, returnValue, n);
    }
    
    // Each match rule is reported at most five times until the configuration changes.
    private void reportRuleEvent(final TransactionContext4 transaction) {
        // A rule absent from the cache counts as 0. When the count is below 5 it is stored plus
        // one and a WARN agent event with the rule and URL is sent and logged. For example, a
        // stored 4 becomes 5 and the event goes out, and the next call sees 5 and sends nothing.
        final ServletMatchRule rule = transaction.getServletRule();
        if (rule != null) {
            final Integer eventCount = this.ruleEventCounts.get(rule);
            int count;
            if (eventCount == null) {
                count = 0;
                if (AgentFlags.legacyMode) {
                    count = eventCount;
                }
            }
            else {
                count = eventCount;
            }
            if (count < 5) {
                this.ruleEventCounts.put(rule, count + 1);
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put(ServletInterceptor.lookupStrings[2], rule.toString());
                hashMap.put(ServletInterceptor.lookupStrings[4], transaction.getHttpRequest().getRequestUrl());
                final AgentEventData agentEventData = new AgentEventData(Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT, hashMap, ServletInterceptor.lookupStrings[5]);
                agentEventData.setTriggeredEntity(new EntityDefinition(EntityType.RULE));
                // Sent through AgentEventSender with the monitor's service context and the agent
                // configuration's scheduler.
                new AgentEventSender(agentEventData, TransactionMonitorService3.getTransactionMonitor().getServiceContext(), AgentConfiguration.getScheduler()).send();
                ServletInterceptor.logger.warn(ServletInterceptor.lookupStrings[3] + rule.toString() + ServletInterceptor.lookupStrings[1] + transaction.getHttpRequest().getRequestUrl());
            }
        }
    }
    
    /**
     * Request option changes need no action from this interceptor.
     */
    @Override
    public void applyRequestOptions(final ConfigChangeEvent configChangeEvent) {
    }
    
    /**
     * Emptying the counts lets every rule report up to five events again after a rule change.
     */
    @Override
    public void updateRules(final ConfigChangeEvent configChangeEvent) {
        this.ruleEventCounts.clear();
    }
    
    /**
     * Adds 1 to the count metric and the elapsed time to the response-time metric. For example, a
     * start time of 1000 and a Clock.now() of 1250 add 250. Each metric is skipped independently
     * if absent.
     */
    private void updateMetrics(final TransactionContext4 transaction) {
        final BusinessTransaction2 businessTransaction = this.findBusinessTransaction();
        if (businessTransaction != null) {
            final MetricAggregator aggregator = businessTransaction.getMetrics();
            if (aggregator != null) {
                final AggregatedMetric countMetric = aggregator.getCountMetric();
                final AggregatedMetric timeMetric = aggregator.getResponseTimeMetric();
                if (countMetric != null) {
                    countMetric.addValue(1L);
                }
                if (timeMetric != null) {
                    timeMetric.addValue(Clock.now() - transaction.getStartTime());
                }
            }
        }
    }
    
    /**
     * The business transaction is named by lookupStrings[0] and typed by the loaded agent
     * implementation's entry point type rather than a fixed SERVLET type. If
     * getOrCreateTransaction returns null, createTransaction is tried, and the result may still be
     * null, which updateMetrics handles.
     */
    private BusinessTransaction2 findBusinessTransaction() {
        final BusinessTransactionRegistry registry = TransactionMonitorService3.getTransactionMonitor().getTransactionRegistry();
        final TransactionEntryPointType entryPointType = AgentImplementationLoader.getImplementation().getEntryPointType();
        BusinessTransaction2 businessTransaction = registry.getOrCreateTransaction(ServletInterceptor.lookupStrings[0], entryPointType, null);
        if (businessTransaction == null) {
            businessTransaction = registry.createTransaction(ServletInterceptor.lookupStrings[0], entryPointType, null, null);
        }
        return businessTransaction;
    }
    
    // Decodes a string obfuscated with a repeating five-character XOR key.
    private static String decodeString(final char[] charArray) {
        for (int length = charArray.length, i = 0; i < length; ++i) {
            charArray[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? ',' : '\b') : 'j') : 't') : '\u0016');
        }
        // The caller's array is changed in place before the interned string is returned, so each
        // array can be passed here only once.
        return new String(charArray).intern();
    }
}
