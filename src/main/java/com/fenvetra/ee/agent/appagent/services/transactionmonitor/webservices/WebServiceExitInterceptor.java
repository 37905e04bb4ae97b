/*
 * An exit point that builds a UriExitCall for each intercepted call in beforeExecute and then lets
 * WebServiceExitPoint carry on. getCallDetails returns that stored context, and createExitCallFor
 * wraps it in a UriParamInterceptor. The context lives in an instance field that each
 * beforeExecute overwrites, so beforeExecute must run before the other two overrides. When
 * BaseExitCallResolver reports the identity option, a field of the invoked object and the second
 * argument's class decide whether the base step runs. AgentFlags.altMode decides whether the base
 * step runs again afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class WebServiceExitInterceptor extends WebServiceExitPoint {

    /**
     * Set by beforeExecute and read by getCallDetails and createExitCallFor; it holds the context
     * of the most recent call.
     */
    UriExitCall soapCallContext = null;
    
	private static final Logger log = Logger.getLogger(charArrayToString(stringToCharArray("")));
    private static final String[] strings = {
        		charArrayToString(stringToCharArray("")),
        		charArrayToString(stringToCharArray("")),
            	charArrayToString(stringToCharArray("")),
            	charArrayToString(stringToCharArray("")),
            	charArrayToString(stringToCharArray("")),
            	charArrayToString(stringToCharArray(""))
        		};
    
    @Override
    public void beforeExecute(MethodExecutionEnvironment env) {
    	boolean altMode = AgentFlags.altMode;
        // The context is created before any branching, so it exists for this call even when the
        // identity branch returns early.
        soapCallContext = new UriExitCall(env);
        
        if(BaseExitCallResolver.isIdentityOptionUsed())
        {
        Object fieldValue = null;
        boolean classMatched = false;
        
        try
        {
        // classMatched is true only when the named field is non-null and its class name contains
        // strings[3]. A reflection failure leaves it false, so the call takes the plain base path.
        fieldValue = ReflectionUtil.getFieldValue(env.getInvokedObject(), strings[4]);
        classMatched = (fieldValue != null) && (fieldValue.getClass().getName().contains(strings[3]));
        } 
        catch(ReflectionException2 e)
        {
        	if(!e.isSuppressed())
        	log.error(strings[2], e);
        }
        
        
        // A matched call is only traced when the class of its second argument can be resolved
        if(classMatched && env.getParamValues() != null && env.getParamValues().length >= 2) {
        	Object targetObject =  env.getParamValues()[1];
        	// Precondition: the second argument must be non-null, because its class is read
        	// directly.
        	String targetClassName = soapCallContext.resolveClassName(targetObject.getClass());
        	// When the class name cannot be resolved, the base step runs here only if debug
        	// logging is on and altMode is set. With debug off, this branch skips the base step.
        	if(targetClassName == null)
        	{
                if (log.isDebugEnabled()) {
                log.debug(strings[5]);
                if(altMode)
                {
                	super.beforeExecute(env);
                }
                }
        	}
        	else
        	{
        		super.beforeExecute(env);	
        	}
        } else {
            super.beforeExecute(env);
        }
        	// With altMode off, the identity branch returns after at most one base call. With
        	// altMode on, it falls through to the base call below, so an unmatched call runs
        	// super.beforeExecute twice.
        	if(!altMode)
        	{
        		return;
        	}
        }
        
        // When the identity option is off, this is the only base call.
        super.beforeExecute(env);
    }

    @Override
    public String getName() {
        return strings[1];
    }

    public String getDescription() {
        return strings[0];
    }

    @Override
    protected ExitCall createExitCallFor(MethodExecutionEnvironment environment, CallContext callInfo) {
        // callInfo is ignored; the exit call is built from the context stored by beforeExecute.
        return new UriParamInterceptor(environment, soapCallContext);
    }

    @Override
    protected CallContext getCallDetails(MethodExecutionEnvironment environment1) {
        // Returns the field rather than building a new context, so it depends on beforeExecute
        // having run for the current call.
        return soapCallContext;
    }

    /**
     * Makes a mutable char array for charArrayToString. A one-character array is first XORed with
     * 71.
     */
    private static char[] stringToCharArray(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 71;
        }
        return charArray;
    }

    /**
     * XORs each char in place with one of five keys chosen by index modulo 5 (index 1 uses 82),
     * then interns the result.
     */
    private static String charArrayToString(char[] charArray) {
        for (int i = 0, len = charArray.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    charArray[i] ^= 45;
                    break;
                case 1:
                    charArray[i] ^= 82;
                    break;
                case 2:
                    charArray[i] ^= 40;
                    break;
                case 3:
                    charArray[i] ^= 54;
                    break;
                default:
                    charArray[i] ^= 71;
            }
        }
        return new String(charArray).intern();
    }
}
