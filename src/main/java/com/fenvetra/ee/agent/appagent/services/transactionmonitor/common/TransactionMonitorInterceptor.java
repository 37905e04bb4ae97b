/*
 * Intercepts POJO entry points and ties each matching call to a known transaction id. On method
 * begin it checks the call against the configured activity and runs the configured method data. It
 * then looks up an id by naming-rule name. A String result is turned into a correlation string,
 * and an ExitCallContext result gets the id added to its call chain and is started. When
 * correlation starts, handleBeginResult opens a POJO transaction if the thread has no caller trace
 * entry and sets bit 1 of the returned state. On method end it logs the current and async context,
 * then defers to the superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContextUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

public class TransactionMonitorInterceptor extends PojoEntryPoint
{
    private static final Logger logger =
        Logger.getLogger(xorToString(toXorChars("")));

    public static final String interceptorDescription =
        xorToString(toXorChars(""));
    
    public static final String interceptorName =
        xorToString(toXorChars(""));

    /**
     * Looked up when the interceptor is constructed, so the transaction monitor service must
     * already be available at that point.
     */
    private final CorrelationCache transactionIdCache =
        TransactionMonitorService3.getTransactionMonitor().getCorrelationCache();
        
    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    public String getName()
    {
        return interceptorName;
    }

    public String getDescription()
    {
        return interceptorDescription;
    }
    
    @Override
    public Object onMethodBeginTracked(
            Object object, String className, String methodName,
            Object[] params, int callerId)
    {
    	// Read once. It decides whether a context that fails to start is reported through
    	// finishCall or just ignored.
    	int flag = AgentFlags.branchFlag ? 1 : 0;
        
        //ignore special threads
        if (CustomActivityUtil.isSpecialThread())
        {
            return null;
        }
        
        boolean isDebug = logger.isDebugEnabled();
        ExitCallConfig pojoConfig =
            CustomActivityUtil.findPojoConfigAt(callerId);
        // check if the pojo we're intercepting matches the filter
        if (!CustomActivityUtil.matchesActivity(pojoConfig.getActivity(), object, className, methodName, params, null, null))
        {
            if (isDebug)
            {
            	logger.debug(strings[4]);
            }
            
            return null;
        }
        
        // execute the user methodData
        Object resultValue =
            CustomActivityUtil.invokeMethodData(
                pojoConfig, object, className, methodName, params, null, null, logger);    
        
        if (logger.isTraceEnabled())
        {
            logger.trace(strings[1] + resultValue);
        }
        
        // A null result from the method data leaves nothing to correlate, so the method falls
        // through and returns null.
        if ( null != resultValue )
        {
            // check against transaction id cache
            String namingRuleName =
                CustomActivityUtil.findNamingRuleName(object, className, methodName, params,
                    	pojoConfig.getNamingConfig());
            
            if (isDebug)
            {
            	logger.debug(strings[5] + namingRuleName);
            }
            
            // With no id for this naming rule, the call is reported through finishCall and no
            // transaction starts.
            Long id = transactionIdCache.lookup(namingRuleName);
            TransactionMonitor tms = TransactionMonitorService3.getTransactionMonitor();
            if ( null == id )
            {
                // no id known for this name
                CustomActivityUtil.finishCall(
                    strings[0] +
                    namingRuleName + strings[3], logger);
                return null;
            }
            // The runtime class name is compared with a stored constant. On a match the result is
            // handled as a String.
            if (ReflectionUtil.getClassName(resultValue).equals(strings[2]))
            {
                // handle String type returned
                String requestGUID = (String)resultValue;
                
                // A correlation string is built and set only for a string that is not already
                // traced. Otherwise null is returned.
                if (!CustomActivityUtil.isTracedString(requestGUID, logger))
                {
                    tms.setCorrelationString(
                        CustomActivityUtil.buildIdQuery(id, requestGUID)
                    );
                    return handleBeginResult(object, className, methodName, params, callerId, isDebug, pojoConfig);
                }
                return null;
            }
            
            // Any other non-null result must be an ExitCallContext, or this cast throws
            // ClassCastException.
            ExitCallContext context = (ExitCallContext)resultValue;
            if ( ! CustomActivityUtil.checkContext(context, logger))
            {
                // add id to call chain and start
                CustomActivityUtil.addIdToCallChain(id, context);
                tms.startWithExitCallContext(context);
                return handleBeginResult(object, className, methodName, params, callerId, isDebug, pojoConfig);
            }
            // With branchFlag off, a context that does not start is dropped silently. With it on,
            // it is reported like a missing id.
            if (flag == 0)
            {
            	return null;
            }
 
            CustomActivityUtil.finishCall(
                strings[0] +
                namingRuleName + strings[3], logger);
        }
    
        return null;       
    }

	private Byte handleBeginResult(Object object, String className, String methodName, Object[] params, int callerId, boolean isDebug, ExitCallConfig pojoConfig)
	{
		// the consumer's call: a thread with no caller trace entry gets a POJO one, which the exit closes (bit 1)
		TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
		// Checked before beginTransaction, so addCall records whether this interceptor opened the
		// transaction and is responsible for closing it.
		boolean addCall = monitor.getCallerTraceEntry() == null;
		if (addCall) {
			monitor.beginTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO, null, null);
		}
		
		Byte superResult = (Byte) super.onMethodBeginTracked(object, className, methodName, params, callerId);

		if(isDebug){
			TransactionContext5 ctx = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
			if(ctx != null && ctx.isActive())
			{
				logger.debug(strings[7] + ctx);
			}
		}
		
        if ( addCall )
        {
        	// set the lowest flag bit on the result
        	byte flagState = superResult != null ? superResult.byteValue() : (byte) 0;
        	byte mine = (byte)(flagState | 1);
        	superResult = toByte(mine);
        }
		return superResult;
	}
    
    @Override
    public void onMethodEndTracked(
            Object object, Object returnValue, 
			String className, String methodName, Object[] params, 
			Throwable throwable, Object stateObj, int interceptorClassId)
    {
        TransactionMonitor tms = TransactionMonitorService3.getTransactionMonitor(); 
        if (logger.isDebugEnabled())
        {
        	TransactionContext5 ctx = tms.getCurrentTransaction();
			if(ctx != null && ctx.isActive())
			{
				logger.debug(strings[6] + ctx);
			}
        }

        // The current call is passed on only if it is an ExitCallContext2; otherwise
        // logAsyncConfig gets null.
        Object obj = tms.getExitCallTracker().getCurrentCall();
        ExitCallContext2 context = obj instanceof ExitCallContext2 ? (ExitCallContext2)obj : null;
        
        TransactionContextUtil.logAsyncConfig(logger, context, tms.getCurrentTransaction(),
                tms.getThreadContext());

        // Logging runs first, while the current transaction is still the one the superclass is
        // about to end.
        super.onMethodEndTracked(object, returnValue, className, methodName, params, throwable, stateObj, interceptorClassId);
    }
    
    @Override
    public int getPriority()
    {
        return 10000;
    }

/**
 * Built once when the class loads, using the two helpers below.
 */
private final static String[] strings = {
    /*  0 */ xorToString(toXorChars("")),
    /*  1 */ xorToString(toXorChars("")),
    /*  2 */ xorToString(toXorChars("")),
    /*  3 */ xorToString(toXorChars("")),
    /*  4 */ xorToString(toXorChars("")),
    /*  5 */ xorToString(toXorChars("")),
    /*  6 */ xorToString(toXorChars("")),
    /*  7 */ xorToString(toXorChars("")),
};

// Decodes the obfuscated string constants

private static char[] toXorChars(String s)
{ 
	char[] chars = s.toCharArray();
	// Only a one-character input is changed here. Its single character is later XORed again with
	// the key for index 0 in xorToString.
	if (chars.length == 1)
		chars[0] ^= 0x1c;
	return chars;
}

private static String xorToString(char[] s)
{
	// Each character is XORed with one of five keys, chosen by its index modulo 5. For example,
	// index 6 gives 6 % 5 = 1 and uses 0x78.
	for (int i = 0, l = s.length; l > i; ++i)
	{
		switch (i % 5)
		{
			case 0   :   s[i] ^= 0x13; break;
			case 1   :   s[i] ^= 0x78; break;
			case 2   :   s[i] ^= 0x0b; break;
			case 3   :   s[i] ^= 0x03; break;
			default  :   s[i] ^= 0x1c;
		}
	}
	// intern returns the pooled instance, so equal results share one String object.
	return new String(s).intern();
}
}
