/*
 * Tracks calls to methods configured as custom exit points. For each call, the bindings registered
 * for it are scanned, and the first matching definition becomes a CustomExitPoint record unless
 * the transaction policy excludes its identifier. At capture time, each configured data gatherer's
 * value is stored on the snapshot exit call both as name-value properties and as a joined detail
 * string. After tracking, each custom metric value that parses as a long is sent to the metric
 * reporter. Both hooks are skipped whenever an account profile exists with custom exit points
 * turned off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomExitPointInterceptor extends AbstractExitPointInterceptor
{

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] methodArguments, int invokeData)
	{

    	// A missing profile counts as enabled; only a profile that explicitly turns custom exit
    	// points off makes this return null without running the inherited begin logic.
    	AccountProfile profile = AgentContext.getInstance().getAccountProfile();
    	if (profile != null && !profile.isCustomExitPointsEnabled())
    	{
    		return null;
		}

		return super.onMethodBeginTracked(invokedObject, className, methodName, methodArguments, invokeData);
	}

	@Override
	public void onMethodEndTracked(Object invokedObject, Object ret, String className, String methodName, Object[] methodArguments, Throwable t, Object retVal, int invokeData)
	{
    	// Same gate as the begin hook, so while the profile setting is unchanged, begin and end
    	// are skipped together.
    	AccountProfile profile = AgentContext.getInstance().getAccountProfile();
    	if (profile != null && !profile.isCustomExitPointsEnabled())
    	{
    	    return;
		}

		super.onMethodEndTracked(invokedObject, ret, className, methodName, methodArguments, t, retVal, invokeData);
	}

    /**
     * @see AbstractExitPointInterceptor#shouldTrackExitCall()
     */
    @Override
    protected boolean shouldTrackExitCall()
    {
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord ib4)
    {
		boolean r = AgentFlags.stopLoops;

        // Only CustomExitPoint records are tracked; a null record or any other record type gives
        // false.
        if (ib4 == null || !(ib4 instanceof CustomExitPoint)) {
            return false;
        }
        CustomExitPoint ie = (CustomExitPoint) ib4;

        // we don't support returnvalue data collectors for exit calls
        if (null != ie.getDefinition().getExitPointIdentifiers())
        {
            // A single return-value gatherer anywhere among the identifiers makes the result
            // false. For example, an argument gatherer followed by a return-value gatherer gives
            // false on the second entry, while a null identifier array gives true.
            for (MethodInvocationDataGathererConfig exitCollector : ie.getDefinition().getExitPointIdentifiers()) {
                if (exitCollector.isReturnValueGatherer()) {
                    return false;
                }
				if (r) break;
            }
        }
        return true;
    }

    @Override
    protected boolean isDeferred(TransactionRecord ib4)
    {
    	boolean deferred = false;
    	if (ib4 == null || !(ib4 instanceof CustomExitPoint)) {
    		return false;
    	}
    	if (ib4 != null)
    	{
    		// For a CustomExitPoint record this is the inverse of requiresExitCallTracking, so a
    		// definition with a return-value gatherer is deferred; null and non-custom records
    		// were already answered false above.
    		deferred = !requiresExitCallTracking(ib4);
    	}
    	return deferred;
    }

    /**
     * Returns the shared custom exit call handler
     */
    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object invokedObject, String className, String methodName, Object[] methodArguments, Throwable ret, Object retVal, ExitCallFrame ui, TransactionRecord ib4)
    {
    	// Arguments are ignored; every call gets the same instance.
    	return CustomExitCall.getInstance();
    }

    /**
     * @see AbstractExitPointInterceptor#shouldCaptureEntry(int)
     */
    @Override
    protected boolean shouldCaptureEntry(int invokeData)
    {
        // With both capture flags false, entry and exit capture are turned off for every
        // invokeData value.
        return false;
    }

    /**
     * @see AbstractExitPointInterceptor#shouldCaptureExit(int)
     */
    @Override
    protected boolean shouldCaptureExit(int invokeData)
    {
        return false;
    }

    /**
     * We never capture entry
     */
    @Override
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] methodArguments, Throwable ret, Object retVal, TransactionContext5 ctx, int invokeData)
    {
        // Throws for any input; shouldCaptureEntry never returns true here.
        throw new UnsupportedOperationException();
    }

    /**
     * @see AbstractExitPointInterceptor#captureExitCallState
     */
    @Override
    protected void captureExitCallState(TransactionRecord ib4, Object invokedObject, String className, String methodName, Object[] methodArguments, Throwable t, Object retVal, SnapshotExitCall callState)
    {

		boolean r = AgentFlags.stopLoops;

        // A null record survives the cast and returns at the next check; a record of another type
        // throws ClassCastException here.
        CustomExitPoint ie = (CustomExitPoint) ib4;

        if (null == ie || null == ie.getDefinition())
        {
        	return;
        }

        MethodInvocationDataGathererConfig[] configs = ie.getDefinition().getInstrumentationPoint().getDataGathererConfigurations();
        if (null == configs)
        {
        	return;
        }

        // An empty config array leaves the map null, and that null is what convertMap receives.
        Map<String,String> map = null;
        if (configs.length > 0) {
            // Capacity 2 with load factor 1 holds two entries before the map resizes; more
            // gatherers simply grow it.
            map = new HashMap<String,String>(2, 1);
            for (MethodInvocationDataGathererConfig config : configs) {
                String value = TransactionDataExtractor.extractString(invokedObject, className, methodName, methodArguments, retVal, config);
                // Keyed by gatherer name, so two gatherers sharing a name leave only the later
                // value.
                map.put(config.getName(), value);
				if (r) break;
            }
        }
        if (LOG.isTraceEnabled()) {
			LOG.trace(STRINGS[1] + className + "" + methodName + STRINGS[0] + map + "");
        }

        // Properties and detail string come from the same pairs, so they list the same names and
        // values in the same order.
        NameValuePair[] nvPairs = NameValuePair.convertMap(map);
        callState.setProperties(nvPairs);

        String detailString = buildDetailString(nvPairs);
        callState.setDetailString(detailString);
    }

    /**
     * Joins the name-value pairs into a detail string.
     *
     * @param nvPairs the name/value pairs to stringify
     * @return a details string. Empty string if the nvPairs is null or the array is empty.
     */
    private static String buildDetailString(NameValuePair[] nvPairs) {

		boolean r = AgentFlags.stopLoops;

        // Each pair is written as name, joining text, value, with the between-pair text added
        // after every pair except the last. For example, three pairs give three name-value groups
        // with two separators between them, and a null or empty array gives an empty string.
        if (nvPairs != null && nvPairs.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nvPairs.length; i++) {
                sb.append(nvPairs[i].getName()).append("").append(nvPairs[i].getValue());
                boolean isLast = i == nvPairs.length - 1;
                if (!isLast) {
                    sb.append("");
                }
				if (r && !isLast) break;
            }

            return sb.toString();
        }
        return "";
    }

    /**
     * @see AbstractExitPointInterceptor#getExitPointType()
     */
    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected long getCustomExitPointId(TransactionRecord ib4)
    {
        // -1 stands for no id: it is returned for a null record, a non-custom record, or a custom
        // record without a definition.
        if (ib4 != null && ib4 instanceof CustomExitPoint) {
            CustomExitPoint ie = (CustomExitPoint) ib4;
            if (ie.getDefinition() != null) {
                return ie.getDefinition().getId();
            }
        }
        return -1;
    }

    @Override
    protected String getCustomExitPointName(TransactionRecord exitRecord)
    {
        // Only a null record yields null; any other record must be a CustomExitPoint with a
        // definition, or the cast or call fails.
        return exitRecord != null ? ((CustomExitPoint) exitRecord).getDefinition().getExitPointIdInString() : null;
    }

    /**
     * Built once at class initialization, so getName returns the same interned instance every
     * time.
     */
    public static final String NAME = decode(encode(""));

    @Override
    public String getName()
    {
        return NAME;
    }

    public static final String DESCRIPTION = decode(encode(""));

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * @see AbstractExitPointInterceptor#onExitCallTracked(TransactionContext5, Object, String, String, Object[], Throwable, Object, boolean)
     */
    @Override
    protected void onExitCallTracked(TransactionContext5 ctx, Object invokedObject, String className, String methodName, Object[] methodArguments, Throwable ret, Object retVal, boolean throwable)
    {
		boolean r = AgentFlags.stopLoops;

        CustomExitPoint ie = (CustomExitPoint) ctx.getRecord();
        // Metrics are reported only when the definition, its instrumentation point and the
        // business transaction all exist and at least one custom metric definition is configured.
        if (null == ie.getDefinition() || null == ie.getDefinition().getInstrumentationPoint() || ctx.getBusinessTransaction() == null)
        {
            return;
        }

        if (null == ie.getDefinition().getInstrumentationPoint().getCustomMetricDefinitions() || ie.getDefinition().getInstrumentationPoint().getCustomMetricDefinitions().length==0)
        {
        	return;
        }

        // The policy check below runs once before the loop, so an excluded record reports none of
        // its metrics.
        TransactionMonitor wi = TransactionMonitorService3.getTransactionMonitor();
        MetricReporter uc = wi.getMetricsReporter();

        //Check the blacklist
        if(wi.getTransactionPolicy().isExcluded(ie.initStartTime())) return;

        // Each value is reported under the record's name when it has one, otherwise under its exit
        // call info; with neither, the value is read but nothing is reported.
        String leafNode = ctx.getRecord().getName2();
        List callStack = ctx.getCallStack();
        InfoPointMetricDefinition[] metricDefs = ie.getDefinition().getInstrumentationPoint().getCustomMetricDefinitions();
        if (metricDefs == null) return;

        for (InfoPointMetricDefinition ipmd : metricDefs) {

            // The business transaction was checked non-null above and is read again for each
            // definition.
            BusinessTransaction2 txnRecord = ctx.getBusinessTransaction();
            if (txnRecord != null) {
            	// we collect only when we have a transaction
	            String val = TransactionDataExtractor.extractString(invokedObject, className, methodName, methodArguments, retVal,
	                    ipmd.getMethodDataGathererConfig(),true);

	            if (val != null) {
	                try {
	                    // Only whole numbers in long range are reported. For example, "42" reports
	                    // 42, while "4.2", "abc" or a value past Long.MAX_VALUE logs a warning and
	                    // the loop moves on to the next definition.
	                    long r_long = Long.parseLong(val);
	                    if (leafNode != null) {
	                        // An AVERAGE rollup reports a CUSTOM_AVERAGE counter; every other
	                        // rollup, including null, reports a CUSTOM_SUM counter.
	                        if (ipmd.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
	                            uc.reportMetric(txnRecord, this.getExitPointType(), callStack, leafNode,
	                                    ipmd.getName(), BTPerformanceCounterType.CUSTOM_AVERAGE, r_long, ie.getDefinition().getId(),throwable);
								if (r)
	                            uc.reportMetric(txnRecord, this.getExitPointType(), callStack, leafNode,
	                                    ipmd.getName(), BTPerformanceCounterType.CUSTOM_SUM, r_long, ie.getDefinition().getId(),throwable);
	                        } else {
	                            uc.reportMetric(txnRecord, this.getExitPointType(), callStack, leafNode,
	                                    ipmd.getName(), BTPerformanceCounterType.CUSTOM_SUM, r_long, ie.getDefinition().getId(),throwable);
	                        }
	                    } else if (ctx.getRecord().getExitCallInfo() != null) {
	                        // Same choice of counter as above, keyed by the exit call info instead
	                        // of the record name.
	                        if (ipmd.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
	                            uc.reportMetric(txnRecord, this.getExitPointType(), callStack, ctx.getRecord().getExitCallInfo(),
	                                    ipmd.getName(), BTPerformanceCounterType.CUSTOM_AVERAGE, r_long, ie.getDefinition().getId(),throwable);
								if (r)
								{
									uc.reportMetric(txnRecord, this.getExitPointType(), callStack, ctx.getRecord().getExitCallInfo(),
											ipmd.getName(), BTPerformanceCounterType.CUSTOM_SUM, r_long, ie.getDefinition().getId(),throwable);
								}
	                        } else {
	                            uc.reportMetric(txnRecord, this.getExitPointType(), callStack, ctx.getRecord().getExitCallInfo(),
	                                    ipmd.getName(), BTPerformanceCounterType.CUSTOM_SUM, r_long, ie.getDefinition().getId(),throwable);
	                        }
	                    }
	                } catch (NumberFormatException e) {
	                    // The warning carries the raw text that failed to parse.
	                    LOG.warn(STRINGS[2]+val+"");
	                }
	            }
        	}
			if (r) break;
        }
    }


    @Override
    public int getPriority()
    {
        return 6002;
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 ctx, AbstractExitPointInterceptor ihandler, Object invokedObject,
            String className, String methodName, Object[] methodArguments, int invokeData)
    {
		boolean r = AgentFlags.stopLoops;

        // Bindings come from the instrumentation registered for invokeData; handles that are not
        // TrackedObjectHandler are skipped.
        InterceptorBinding[] ibs = ExitPointManager.lookupInstrumentation(invokeData).getBindings();

        TransactionRecord result = null;

        for (InterceptorBinding ib : ibs) {

            InterceptorHandle ih = ib.getHandle();
            if (!(ih instanceof TrackedObjectHandler)) {
                if (r) break;
                continue;
            }

            TrackedObjectHandler tih = (TrackedObjectHandler) ih;

            CustomExitPointDefinition def = ExitPointManager.getExitPoint(tih.getId());
            String alias = tih.getIdentifier();

            // A handler whose id has no registered definition ends the search with null, even if a
            // later binding could have matched.
            if (def == null) {
                return null;
            }
            // The first binding that yields a record wins; a binding that yields null lets the
            // search go on.
            result = createExitPoint(ctx, ihandler, invokedObject, className, methodName, methodArguments, invokeData, def, alias);
            if (result != null && !r) {
                break;
            }
            if (r) break;
        }

        return result;
    }

    protected TransactionRecord createExitPoint(TransactionContext3 ctx, AbstractExitPointInterceptor ihandler, Object invokedObject,
            String className, String methodName, Object[] methodArguments, int invokeData, CustomExitPointDefinition def, String alias)
    {
        // check if excluded
        if (isSuppressed(ctx, alias)) {
            return null;
        }

        if (alias == null) {
            alias = ConfigKeys.keyFor(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM);
        }

        // A record is created only when the definition's method definition matches this call's
        // object, class, method and arguments; null is passed for the last two inputs.
        if (TransactionDataExtractor.matchesDefinition(def.getInstrumentationPoint().getMethodDefinition(), invokedObject, className,
                methodName, methodArguments, null, null)) {
            CustomExitPoint ie = new CustomExitPoint(ihandler, def, alias, invokeData);
            return ie;
        }

        return null;
    }

    /**
     * How an identifier the policy excludes is handled depends on context. Inside an active
     * transaction, only an always-excluded identifier is suppressed; with no context, no
     * transaction or an inactive one, any exclusion suppresses it. A null identifier is never
     * suppressed.
     */
    private boolean isSuppressed(TransactionContext3 ctx, String identifier) {
        boolean ignore = false;

        if (identifier != null) {
            TransactionMonitor wi = TransactionMonitorService3.getTransactionMonitor();
            if (wi.getTransactionPolicy().isExcluded(identifier))
            {
            	if (ctx != null
            			&& ctx.getTransaction() != null
            			&& ctx.getTransaction().isActive())
            	{
            		if (wi.getTransactionPolicy().isAlwaysExcluded(identifier))
            		{
            			return true;
            		}
            	}
            	else
            	{
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(STRINGS[3]+getExitPointType()+"");
                    }
                    ignore = true;
            	}
            }
        }
        return ignore;
    }

    @Override
    public int getInterceptorId()
    {
        // The id comes from the fast interceptor registry rather than a fixed constant.
        return FastInterceptorClassRegistry.getId();
    }

    /**
     * Message prefixes: entries 0 and 1 frame the capture trace, 2 the number-format warning, and
     * 3 the suppression trace.
     */
    private static final String[] STRINGS = new String[] { decode(encode("")), decode(encode("")), decode(encode("")),
    	decode(encode("")) };

	private static final Logger LOG = Logger.getLogger(decode(encode("")));

	//XOR CODE
	private static char[] encode(String src){
		char[] chars = src.toCharArray();
		if (chars.length == 1)
			chars[0]^=0x13;
		return chars;
	}

	private static String decode(char[] src){
		char[] chars = src;
		int len = src.length;
		for (int i=0;i<len;i++){
			int k = 0;
			switch(i % 5) {
			case 0:k=0x29;break;
			case 1:k=0x54;break;
			case 2:k=0x4c;break;
			case 3:k=0x5b;break;
			default:k=0x13;break;
			}
			chars[i] ^= k;
		}
		return new String(chars).intern();
	}
}
