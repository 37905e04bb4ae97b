/*
 * Intercepts instrumented methods and, at entry or (when configured) at exit, tests a value taken
 * from the call against a match rule, marking the current request when it matches. Both hooks skip
 * special threads, find the ExitCallConfig by appInfo and require matchesActivity to pass before
 * handleRequestMatch runs. handleRequestMatch purges the caller trace entry when its state check
 * fails. Otherwise it extracts a value with invokeMethodData and matches it as a string. On a
 * match, the current request's state records this interceptor and a call stack is attached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

/**
 * Interceptor that evaluates its match rule on method entry or exit of an instrumented
 * method and flags the current request when the rule matches.
 *
 */
public class TransactionDetectionInterceptor extends PojoEntryPoint {

	private static final Logger logger;

	public static final String NAME;

	public static final String DESCRIPTION;

	/**
	 * Log messages, referred to by fixed index.
	 */
	private static final String[] messages;
	
	static {
		NAME = decodeString(toCharBuffer(""));
		DESCRIPTION = decodeString(toCharBuffer(""));
		messages = new String[] {
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer(""))
		};
		logger = Logger.getLogger(decodeString(toCharBuffer("")));
	}
	
	/**
	 * Returns Boolean.TRUE only when the rule matched at entry; otherwise it returns null, which
	 * includes every call whose config captures at method end.
	 */
	@Override
	public Object onMethodBeginTracked(Object object, String methodName, String methodDesc, Object[] args, int appInfo) {
		// ignore certain types of threads.
    	if (CustomActivityUtil.isSpecialThread()) {
    		return null;
    	}
        boolean isDebug = logger.isDebugEnabled();
        // Assumes a config exists for appInfo; a null config throws at getActivity.
        ExitCallConfig tdc = CustomActivityUtil.findPojoConfigAt(appInfo);
        if (!CustomActivityUtil.matchesActivity(tdc.getActivity(), object, methodName, methodDesc, args, null, null)) {
        	if (isDebug) {
        		logger.debug(messages[0]);
        	}
        	return null;
        }
        if (!tdc.isCapturedOnMethodEnd()) {
	        if (handleRequestMatch(object, methodName, methodDesc, args, null, null, appInfo, tdc)) {
	        	return Boolean.TRUE;
	        }
        }
        return null;
		
	}
	
    /**
     * Returns true only when a caller trace entry survives the state check and the extracted value
     * matches. The throwable and return value are null at entry and filled in at exit.
     */
    private boolean handleRequestMatch(Object object, String methodName, String methodDesc, Object[] args, Throwable t, Object retVal, int appInfo, ExitCallConfig tdc)
    {
        boolean isDebug = logger.isDebugEnabled();
        TransactionContext4 txc = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
        // drop a context whose affinity is no longer valid
        if (txc != null) {
	        // When hasNoCallerState returns false, the context is purged as invalidAffinity and
	        // the current transaction is cleared, so the error path below is taken.
	        if (!hasNoCallerState(txc, appInfo)) {
	        	((TransactionContext) txc).purge(TransactionContext.PurgeReason.invalidAffinity);
	        	txc = null;
	        	TransactionMonitorService3.getTransactionMonitor().clearCurrentTransaction();
	        }
        }

        if (txc != null) {
            Object methodValue = CustomActivityUtil.invokeMethodData(tdc, object, methodName, methodDesc, args, t, retVal, logger);
            if (isDebug) {
                logger.debug(messages[1] + methodValue);
            }
            // The extracted value is cast to String, so a value of another type throws
            // ClassCastException; traced strings are never matched.
            if (null != methodValue && !CustomActivityUtil.isTracedString((String) methodValue, logger)) {
                if (tdc.getMatchRule().matchString((String) methodValue)) {
                    markCurrentRequestForSnapshot();
                    return true;
                }
            }
            // With secondaryFlag at zero, a non-match returns here without logging; the error
            // below covers calls with no usable context.
            if (AgentFlags.secondaryFlag == 0) return false;
        }
        logger.error(messages[2]);
        return false;
    }
    
    private void markCurrentRequestForSnapshot()
    {
    	// Uses the monitor's current transaction, not the caller trace entry checked earlier, and
    	// does nothing when there is none.
    	TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        TransactionContext5 txc = monitor.getCurrentTransaction();
        if (txc != null) {
            txc.getRequestState().setMatchedInterceptor(this);
            monitor.attachCallStack(txc, CallStackCollector.DEFAULT);
        }
    }

    @Override
	public void onMethodEndTracked(Object object, Object returnValue, String methodName, String methodDesc, Object[] args, Throwable t, Object state, int appInfo) {
		// Runs only when object is null. returnValue takes the object slot and state the
		// return-value slot in both matchesActivity and handleRequestMatch.
		if (null == object) {
			// ignore certain types of threads.
	    	if (CustomActivityUtil.isSpecialThread()) {
	    		return;
	    	}
	        boolean isDebug = logger.isDebugEnabled();
	        ExitCallConfig tdc = CustomActivityUtil.findPojoConfigAt(appInfo);
	        if (!CustomActivityUtil.matchesActivity(tdc.getActivity(), returnValue, methodName, methodDesc, args, t, state)) {
	        	if (isDebug) {
	        		logger.debug(messages[0]);
	        	}
	        	return;
	        }
	        // Exit matching happens only for configs that capture at method end, and its result is
	        // not used here.
	        if (tdc.isCapturedOnMethodEnd()) {
	        	handleRequestMatch(returnValue, methodName, methodDesc, args, t, state, appInfo, tdc);
	        }
		}
	}

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionDetectionInterceptorId();
    }

    /**
     * Gets the human readable name of this rule.
     *
     * @return Human readable name.
     */
    public String getName() {
        return NAME;
    }

    /**
     * Gets the human readable description of this rule.
     *
     * @return Human readable description.
     */
    public String getDescription() {
        return DESCRIPTION;
    }
    
    /**
     * Returns a new char array from the string; a one-character input is also XORed with 48.
     */
    private static char[] toCharBuffer(String toTransform)
    {
    	char[] stringBuilder = toTransform.toCharArray();
    	if (stringBuilder.length == 1)
    		stringBuilder[0] = (char)(stringBuilder[0] ^ 48);
    	return stringBuilder;
    }
    
    /**
     * XORs each char in place with a key cycling by position mod 5 (27, 38, 35, 2, 48), then
     * interns the result.
     */
    private static String decodeString(char[] buffer) 
	{
	    char[] n = buffer;
	    int len = n.length;
	    for (int i=0; i<len; i++) {
	        int m;
	    	switch (i%5) {
		    	case 0: m = 27; break;
		    	case 1: m = 38; break;
		    	case 2: m = 35; break;
		    	case 3: m = 2; break;
		    	default: m = 48; break;
	    	}
	    	n[i] = (char)(n[i] ^ m);
	    }
	    return new String(n).intern();
	}

}
