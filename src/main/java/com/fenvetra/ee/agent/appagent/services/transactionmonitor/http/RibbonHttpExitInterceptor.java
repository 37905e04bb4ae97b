/*
 * Exit interceptor that, on entry, resolves a transaction name from the context and has
 * AsyncHttpRequestHelper add a correlation header carrying it to the invoked object. Exit-call
 * tracking is on, and AsyncHttpRequestHelper also builds the exit-call info from the invoked
 * object and its arguments. The logger name, interceptor name and description are decoded at class
 * load by decodeXorString using interceptorDelta.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

public class RibbonHttpExitInterceptor extends AbstractHttpInterceptor 
{
    /**
     * Rotating key. It must be declared above log and the name fields, whose initializers decode
     * with it.
     */
    private static final int[] interceptorDelta = new int[] { 14, 64, 3,2,57 };
	private static final Logger log = Logger.getLogger(decodeXorString(toXorChars(""))); //$NON-NLS-1$
	private final DefaultNameResolver exitCallNamer;
	
	public RibbonHttpExitInterceptor()
	{
		this.exitCallNamer = new DefaultNameResolver();
	}

	private static final String interceptorName = decodeXorString(toXorChars("")); //$NON-NLS-1$
	private static final String interceptorDescription = decodeXorString(toXorChars("")); //$NON-NLS-1$
	@Override
	public String getDescription()
	{
		return interceptorDescription;
	}

	@Override
	public String getName()
	{
		return interceptorName;
	}
	
	@Override
	protected boolean shouldTrackExitCall() 
	{
		return true;
	}

	
	@Override
	protected HttpExitCallInfo createExitCall(Object invokedObject,
			String className, String methodName, Object[] args) 
	{
		// The helper receives this class's logger, so its messages appear under this interceptor's
		// logger name.
		return AsyncHttpRequestHelper.createExitCallInfo(log, invokedObject, args);
	}

	
	@Override
	protected void captureEntryState(Object invokedObject, String className,
			String methodName, Object[] args, Throwable throwable,
			Object returnValue, TransactionContext5 startupProperties, int id) {
		
		// The counter is read before the header is added and is then set to that value plus one,
		// only when toggle is set.
		int numberCount = AgentFlags.exitCounter;
		// The context is passed to the one-argument resolveName as received.
		String transactionName = this.exitCallNamer.resolveName(startupProperties);
		AsyncHttpRequestHelper.addCorrelationHeader(log, 
				invokedObject, 
				transactionName);
		if (AgentFlags.toggle)
		{
			AgentFlags.exitCounter = numberCount+1;
		}
	}

	/**
	 * Enum ordinal, so it depends on the declaration order of the registry's Id constants.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.RibbonHttpExitInterceptor.ordinal();

	@Override
	public int getInterceptorId() 
	{
		return interceptorId;
	}

    /**
     * Returns the characters of the given string, XOR-masking the first one when the string is shorter than two characters.
     */
    private static char[] toXorChars(String name) 
    {
        char[] chars = name.toCharArray();
        // Only a one-character input is pre-XORed, here with '9'.
        if (chars.length == 1) 
        {
                chars[0]^='9';
        }
        
        return chars;
    }

    /**
     * XORs each character with a key that rotates with the character index and returns the interned result.
     */
    private static String decodeXorString(char[] name) 
    {
    	for(int index = 0, length = name.length; index < length; index++)
    	{
    		name[index]^=interceptorDelta[index%interceptorDelta.length];
    	}
        return new String(name).intern();
    }
}
