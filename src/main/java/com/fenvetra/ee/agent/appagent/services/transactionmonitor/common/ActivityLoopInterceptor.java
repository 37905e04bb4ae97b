/*
 * Hooks an activity processing loop at both ends of each call so that transactions are split per
 * loop iteration. On entry, a matching call ends the current thread's transaction only if it is
 * pending a flush, by calling the shared LocalPojoEntryPoint's end handler. On exit, a matching
 * call on a thread with no transaction retrieves the activity data and drops it if the skip check
 * says so. Otherwise it resolves a naming rule and looks up that rule's correlation id in the
 * monitor's correlation cache. With an id, the data is attached either as a correlation string or
 * as an exit call context, and the same delegate then begins a new transaction. Calls on threads
 * that CustomActivityUtil marks as special are ignored at both ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.LocalPojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * <p>Interceptor for activity processing loops.</p>
 * <p>When the loop method begins, a pending transaction of the current thread is ended.
 * When the loop method ends and no transaction is active, the activity data is retrieved,
 * registered with the transaction monitor and tracking is started through a
 * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.LocalPojoEntryPoint}.</p>
 *
 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.LocalPojoEntryPoint
 */
public class ActivityLoopInterceptor extends AbstractBciInterceptor {

    /**
     * The logger name and every message below are produced at class load by running scrambleChars
     * and then unscrambleString on each literal.
     */
    private static final Logger logger = Logger.getLogger(unscrambleString(scrambleChars("")));

    /**
     * One delegate per interceptor instance; both the begin and end handlers reuse it to end and
     * start transactions.
     */
    private final LocalPojoEntryPoint delegate = new LocalPojoEntryPoint();

    /**
     * Resolved once when the instance is constructed, so the transaction monitor must already be
     * available at that point.
     */
    private final CorrelationCache correlationCache = TransactionMonitorService3.getTransactionMonitor().getCorrelationCache();


    private static final String interceptorName = unscrambleString(scrambleChars(""));
    private static final String interceptorDescription = unscrambleString(scrambleChars(""));

    /**
     * Log prefixes are read by index: 0 for a non-matching activity, 1 before ending a pending
     * transaction, 7 with retrieved data, 5 with the naming rule, 6 with the correlation value,
     * and 2 and 3 around the rule name when nothing is started. Entry 4 is compared with a class
     * name instead.
     */
    private static final String[] messages = {
        unscrambleString(scrambleChars("")), // 0
        unscrambleString(scrambleChars("")), // 1
        unscrambleString(scrambleChars("")), // 2
        unscrambleString(scrambleChars("")), // 3
        unscrambleString(scrambleChars("")), // 4
        unscrambleString(scrambleChars("")), // 5
        unscrambleString(scrambleChars("")), // 6
        unscrambleString(scrambleChars(""))  // 7
    };

    public ActivityLoopInterceptor() {
    }

    /**
     * Always returns null, so onMethodEndTracked receives no begin state; the only work here is
     * closing a transaction left pending by the previous iteration.
     */
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int siteId) {

        if (CustomActivityUtil.isSpecialThread()) {
            return null;
        }

        // The config is looked up by the instrumentation site id, and its activity decides whether
        // this call matches.
        ExitCallConfig pojoConfig = CustomActivityUtil.findPojoConfigAt(siteId);
        boolean isLogDebug = logger.isDebugEnabled();

        if (CustomActivityUtil.matchesActivity(pojoConfig.getActivity(), invokedObject, className, methodName, paramValues, null, null)) {
            TransactionContext5 txnCtx = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
            if (null != txnCtx) {
                // A transaction that exists but is not pending a flush is left running, and the
                // method still returns.
                if (txnCtx.isPendingFlush()) {
                    if (isLogDebug) {
                        logger.debug(messages[1] + txnCtx);
                    }
                    // Ends the pending transaction through the delegate with begin state byte 3
                    // and no exception or return value.
                    delegate.onMethodEndTracked(AbstractEntryPointInterceptor.toByte((byte) 3), invokedObject, className, methodName, paramValues, null, null, siteId);
                }
                return null;
            }

        } else {
            if (isLogDebug) {
                logger.debug(messages[0]);
            }
            return null;
        }

        return null;
    }

    /**
     * Runs after the loop method returns; beginState is not used.
     */
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {

        // Read once at entry, so a change during the call does not affect the return checks below.
        int flag = AgentFlags.flowMode;

        if (CustomActivityUtil.isSpecialThread()) {
            return;
        }

        ExitCallConfig pojoConfig = CustomActivityUtil.findPojoConfigAt(siteId);
        boolean isLogDebug = logger.isDebugEnabled();

        if (CustomActivityUtil.matchesActivity(pojoConfig.getActivity(), invokedObject, className, methodName, paramValues, null, null)) {

            // Only handled when no transaction is active on this thread
            if (null != TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction()) {
                // Another transaction is already in progress, so this call is not treated as a new
                // activity.
                return;
            }

            // Invoke the data retrieval method
            Object activityData = CustomActivityUtil.invokeMethodData(pojoConfig, invokedObject, className, methodName, paramValues, thrownException, returnValue, logger);
            // Data may be null, a String, or an ExitCallContext, which isSkippedTarget tells
            // apart.
            if (isLogDebug) {
                logger.debug(messages[7] + activityData);
            }
            // Null data and data that the skip check accepts both end the call without starting
            // anything.
            if (null != activityData) {
                if (isSkippedTarget(activityData)) {
                    return;
                }
            } else {
                return;
            }

            // Resolve the naming rule name
            String namingRule = CustomActivityUtil.findNamingRuleName(invokedObject, className, methodName, paramValues, pojoConfig.getNamingConfig());
            if (isLogDebug) {
                logger.debug(messages[5] + namingRule);
            }

            // Look up the correlation id registered for the naming rule
            Long correlationId = correlationCache.lookup(namingRule);

            // When no id is registered for the rule, the thread stays without a transaction and
            // the call only logs.
            if (null != correlationId) {
                // Compares the runtime class name of the data with message 4 to choose the string
                // path.
                if (ReflectionUtil.getClassName(activityData).equals(messages[4])) {

                    // Combines the correlation id and the string data into the value set as the
                    // monitor's correlation string before the delegate begins.
                    String id = CustomActivityUtil.buildIdQuery(correlationId, (String) activityData);
                    TransactionMonitorService3.getTransactionMonitor().setCorrelationString(id);
                    if (isLogDebug) {
                        logger.debug(messages[6] + id);
                    }

                    // Start the Transaction
                    delegate.onMethodBeginTracked(invokedObject, className, methodName, paramValues, siteId);
                    // Flow mode 0 stops after this start; any other value lets control continue to
                    // the context steps below.
                    if (flag == 0) return;
                }

                ExitCallContext exitCallContext = (ExitCallContext) activityData;
                // Adds the correlation id to the context's call chain before the monitor starts
                // from it.
                CustomActivityUtil.addIdToCallChain(correlationId, exitCallContext);

                // Add the context to the Transaction Monitoring system
                TransactionMonitorService3.getTransactionMonitor().startWithExitCallContext(exitCallContext);
                if (isLogDebug) {
                    logger.debug(messages[6] + exitCallContext);
                }

                // Start the Transaction
                delegate.onMethodBeginTracked(invokedObject, className, methodName, paramValues, siteId);
                // With flow mode 0 the method stops here; otherwise it goes on to the debug log
                // that follows.
                if (flag == 0) return;
            }

            // Reached when no correlation id was found, or when a start above did not return.
            if (isLogDebug) {
                logger.debug(messages[2] + namingRule + messages[3]);
            }
        } else {
            if (isLogDebug) {
                logger.debug(messages[0]);
            }
        }
    }

    /**
     * <p>Determines whether the given activity data should be skipped.</p>
     * @param activityData the data representing the activity, a {@code String} or an {@link ExitCallContext}.
     * @return {@code true} if the activity should be skipped.
     */
    private boolean isSkippedTarget(Object activityData) {
        boolean skipped;
        // Strings go to isTracedString and everything else is treated as an ExitCallContext for
        // checkContext; either helper's result is returned unchanged.
        if (activityData instanceof String) {
            String activity = (String) activityData;
            skipped = CustomActivityUtil.isTracedString(activity, logger);
        } else {
            ExitCallContext exitPoint = (ExitCallContext) activityData;
            skipped = CustomActivityUtil.checkContext(exitPoint, logger);
        }
        return skipped;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProcessingLoopInterceptorId();
    }

    public String getDescription() {
        return interceptorDescription;
    }

    public String getName() {
        return interceptorName;
    }

    /**
     * Requests the end callback, which does the main work here; the two flags below let the
     * callbacks receive parameters and the return value.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }


	/**
	 * Decodes in place: each character is XORed with one of five keys chosen by its position, and
	 * the changed array becomes the result.
	 */
	private static String unscrambleString(char[] chars)
	{
		int charsLength = chars.length;
		int offset = 0;
		while(charsLength > offset)
		{
			// Position picks the key: offset 7 gives 7 % 5 = 2, so XOR 0xE, while offsets 5 and 10
			// reuse the case 0 key 0x6B.
			switch(offset % 5)
			{
			case 0:
				chars[offset] = (char)(chars[offset] ^ 0x6B);
				break;
			case 1:
				chars[offset] = (char)(chars[offset] ^ 0x1B);
				break;
			case 2:
				chars[offset] = (char)(chars[offset] ^ 0xE);
				break;
			case 3:
				chars[offset] = (char)(chars[offset] ^ 0x5C);
				break;
			default:
				chars[offset] = (char)(chars[offset] ^ 0x69);
			}
			offset++;
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}


	/**
	 * Converts the encoded string into a char array for {@link #unscrambleString(char[])};
	 * a single character is additionally XORed with 0x69.
	 * @param str the encoded string
	 * @return the array of char to decode
	 */
	private static char[] scrambleChars(String str){
		char[] chars = str.toCharArray();
		int size = chars.length;

		// Only a one-character input gets this extra XOR; longer and empty inputs are returned as
		// converted.
		if (size == 1){
			chars[0] = (char)(chars[0] ^ 0x69);
			return chars;
		}

		return chars;
	}
}
