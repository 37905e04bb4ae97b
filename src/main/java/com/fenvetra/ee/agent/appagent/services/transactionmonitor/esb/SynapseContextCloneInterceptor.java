/*
 * Links a copied message context back to the one it came from. When the intercepted method
 * returns, the first argument is written by reflection into a field, named by strings[2], of the
 * returned object. Nothing happens on method entry. Both should-call flags are true, so the engine
 * calls onMethodEndTracked with the return value. If there is no first argument or no returned
 * object, the call is ignored. Names and log text are decoded once, at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceReflectionAccessor;
import org.apache.log4j.Logger;

/**
 * Records the original message context (the first argument) on the object
 * returned by the intercepted method, so that data kept on the original
 * context can be reached from the new one.
 */
public class SynapseContextCloneInterceptor extends AbstractBciInterceptor
{
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static final Logger logger;

    private static final String[] strings;
    static {
        name = decodeString(xorChars(""));
        description = decodeString(xorChars(""));
        strings = new String[] {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
        };
        interceptorId = FastInterceptorClassRegistry.Id.SynapseContextCloneInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(xorChars("")));
    }
    
    /**
     * Returning true makes the engine call onMethodEndTracked, where all the work of this
     * interceptor is done.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }
    
    /**
     * Without this, the returned object would not arrive as returnValueObject, and there would be
     * nothing to write the link onto.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    /**
     * No entry state is needed, so null is returned as the state.
     */
    @Override
    public Object onMethodBeginTracked(final Object target, String className,
        String methodName, Object[] params, int interceptorState)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor#onMethodEndTracked(java.lang.Object,
     *      java.lang.Object, java.lang.String, java.lang.String,
     *      java.lang.Object[], java.lang.Throwable, java.lang.Object, int)
     */
    @Override
    public void onMethodEndTracked(final Object target, Object returnValue, String className, String methodName, 
        Object[] params, Throwable exceptionThrown, final Object returnValueObject, int guid)
    {
        // A null or empty parameter array, a null first argument or a null result leaves the
        // returned object untouched.
        if (params == null
            || params.length <= 0
            || params[0] == null
            || returnValueObject == null)
        {
            return;
        }

        // stores the first parameter on the returned message context

        final Object firstParam = params[0];
        final Object returnValueMessageContext = returnValueObject;

        // After this write, the returned context holds a reference to the original context, which
        // is how data kept on the original stays reachable.
        WebServiceReflectionAccessor.writeField(returnValueMessageContext, strings[2], firstParam);

        // Hash codes let the log pair the source and copied contexts without printing either
        // object.
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[0] + firstParam.hashCode() + strings[1]
                + returnValueMessageContext.hashCode());
        }
    }
    
    public int getInterceptorId()
    {
        return interceptorId;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    /**
     * Only a one-character input is changed, by XOR with 119; all other inputs come back as their
     * plain characters.
     */
    private static char[] xorChars(final String c)
	{
		final char[] chars = c.toCharArray();

		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 119);
		}

		return chars;
	}

	/**
	 * The keys by index mod 5 are 70, 59, 7, 61 and 119; for example, index 8 (8 mod 5 = 3) is
	 * XORed with 61. The array is changed in place and the result is interned.
	 */
	private static String decodeString(final char[] decryptedChars)
	{
		int len;

		for (int i = 0, len$ = len = decryptedChars.length; i < len$; len = ++i)
		{
			int key = decryptedChars[i];
			switch (i % 5)
			{
			case 0:
				key ^= 70;
				break;
			case 1:
				key ^= 59;
				break;
			case 2:
				key ^= 7;
				break;
			case 3:
				key ^= 61;
				break;
			default:
				key ^= 119;
				break;
			}
			decryptedChars[i] = (char) key;
		}
		return new String(decryptedChars).intern();
	}
}
