/*
 * Adds a header carrying the resolved exit-call name to a request builder reached through
 * reflection, then copies the rebuilt headers onto the intercepted object. captureEntryState does
 * all of this work. createExitCall returns null and shouldTrackExitCall returns false, so this
 * interceptor records no exit call of its own. Field names, the header method name, log messages
 * and the logger name are decoded once at class load by decodeXorString over toXorChars.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class OkHttpDecoratorInterceptor extends AbstractHttpInterceptor
{
    /**
     * Rotating key for decodeXorString: character i is XORed with entry i mod 5. It must be
     * declared before every static field that calls decodeXorString, or those initializers would
     * read a null array.
     */
    private static final int[] interceptorDelta = new int[] { 117, 71, 120, 39, 34 };

    private final NameResolver exitCallNamer;
    
    public OkHttpDecoratorInterceptor()
    {
        this.exitCallNamer = new DefaultNameResolver();
    }

	/**
	 * Taken from the enum ordinal, so the id follows the declaration order of the registry's Id
	 * constants.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.OkHttpTransactionDecorator.ordinal();

    private static final Logger log = Logger.getLogger(decodeXorString(toXorChars(""))); //$NON-NLS-1$
    /**
     * Read once per instance, so a later change to the log level does not reach an interceptor
     * that already exists.
     */
    private boolean debugEnabled = log.isDebugEnabled();

	/*
	 * Adds the exit call name as a header on the request builder found in args[1]
	 * and stores the rebuilt headers on the intercepted object.
	 */
	@Override
	protected void captureEntryState(Object invokedObject, String className, String methodName, 
			Object[] args, Throwable throwable, Object returnValue, TransactionContext5 startupProperties, int id) 
	{
		if (debugEnabled)
		{
			log.debug(decodedStrings[0] + startupProperties); 
		}
		
		// args[1] is the request builder. With fewer than two arguments nothing is rewritten, and
		// the method falls through to the final debug line.
		if(args != null && args.length > 1)
		{
			Object requestObject = args[1];
	        try
	        {
				Object headers = ReflectionUtil.getFieldValue(requestObject, requestFieldName);

		        // A null context selects the no-argument resolveName overload.
		        String exitCallName = (startupProperties != null ? this.exitCallNamer.resolveName(startupProperties) : this.exitCallNamer.resolveName());
		        
        		// setHeaderParamTypes picks the two-String overload; decodedStrings[3] is the
        		// header name and exitCallName is its value.
        		ReflectionUtil.invokeMethod(headers, setHeaderMethodName, setHeaderParamTypes, new Object[] { decodedStrings[3], exitCallName}); 
        		Object wrappedExitCallHeaders = ReflectionUtil.getFieldValue(headers, headersFieldName);
        		// Rebuilt headers are read back after the set call, so the object stored on the
        		// target includes the new header.
        		ReflectionUtil.setFieldValue(invokedObject, targetFieldName, wrappedExitCallHeaders, false);
        		if (debugEnabled)
				{
					log.debug(decodedStrings[4] + exitCallName + ""); //$NON-NLS-1$
				}
			}
	        catch (ReflectionException2 e)
	        {
	            // Suppressed reflection failures are dropped silently; any other failure is logged
	            // at warn with the intercepted object.
	            if(!e.isSuppressed())
	            {
	                log.warn(decodedStrings[1] + invokedObject, e); 
	            }
	        }
			// When extraLogging is off, the method returns once the arguments are handled, so the
			// trailing debug line runs only for short argument arrays or with extraLogging on.
			if (!AgentFlags.extraLogging)
			{
				return;
			}
		}
		// Not guarded by debugEnabled; log4j still filters this call by level.
		log.debug(decodedStrings[2]); 
	}

	private static final String targetFieldName = decodeXorString(toXorChars(""));
	private static final String headersFieldName = decodeXorString(toXorChars(""));
	private static final String interceptorName = decodeXorString(toXorChars(""));
	private static final String interceptorDescription = decodeXorString(toXorChars(""));
	private static final String setHeaderMethodName = decodeXorString(toXorChars(""));
	private static final String requestFieldName = decodeXorString(toXorChars(""));
	private static final String[] decodedStrings = new String[] { 
		decodeXorString(toXorChars("")), //$NON-NLS-1$
		decodeXorString(toXorChars("")), //$NON-NLS-1$
		decodeXorString(toXorChars("")), //$NON-NLS-1$
		decodeXorString(toXorChars("")), //$NON-NLS-1$
		decodeXorString(toXorChars("")) //$NON-NLS-1$
	}; 

	@Override
	protected HttpExitCallInfo createExitCall(Object invokedObject,
			String className, String methodName, Object[] args) 
	{
		return null;
	}

	@Override
	public int getInterceptorId() 
	{
		return interceptorId;
	}
	
	@Override
	public String getName() 
	{
		return interceptorName;
	}

	@Override
	public String getDescription() 
	{
		return interceptorDescription;
	}

	@Override
	protected boolean shouldTrackExitCall() {
		return false;
	}

	@Override
	protected boolean shouldCaptureEntry(int argumentIndex) 
	{
		return false;
	}

	@Override
	protected boolean shouldCaptureExit(int argumentIndex) 
	{
		return true;
	}
	
	private static final Class[] setHeaderParamTypes = new Class[]{String.class,String.class};
    
    /**
     * Returns the characters of the given string, XOR-masking the first one when the string is shorter than two characters.
     */
    private static char[] toXorChars(String name) 
    {
        char[] chars = name.toCharArray();
        // Only a one-character input has its character pre-XORed with '"'. Longer inputs are
        // returned unchanged, and decodeXorString then applies the rotating key, so a
        // three-character input is XORed with 117, 71 and 120 in turn.
        if (chars.length == 1) 
        {
                chars[0]^='"';
        }
        
        return chars;
    }

    /**
     * XORs each character with a key that rotates with the character index and returns the interned result.
     */
    private static String decodeXorString(char[] name) 
    {
        for (int i = 0, len = name.length; i < len; i++) 
        {
        	name[i]^=interceptorDelta[i%interceptorDelta.length];
        }
        // Interning makes equal decoded names share one String instance.
        return new String(name).intern();
    }
}
