/*
 * Exposes web-service call details for an intercepted method by reading names through reflection
 * on a Method and on a target object. getOperation reads a field of the target and calls a
 * no-argument method on its value. getSoapAction follows a two-field chain from the Method and
 * falls back to its name. getEndpointUrl returns a fixed decoded name, and reflection failures
 * yield an empty string plus a warning unless marked suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class ReflectedMethodInfo
	implements ReflectiveNameSource
{

    private static final Logger logger =
        Logger.getLogger(
        	decodeString(
        		decodeChars(
        	"".intern())));
	

    private final Method method;
    private final Object target;

	public ReflectedMethodInfo(Object target, Object method)
	{
		// The argument must be a java.lang.reflect.Method; anything else makes this cast throw
		// ClassCastException at construction.
		this.method = (Method) method;
		this.target = target;
	}

	public String getOperation()
	{
		String result;
		try
		{
			// Two reflective steps: read the named field from target, then invoke the named
			// no-argument method on that field's value; either step failing lands in the catch.
			Object mcdObject = ReflectionUtil
				.getFieldValue(target, encodedNames[4]);
			Object relativeUri =
				ReflectionUtil.invokeMethod(mcdObject,
					encodedNames[3]);
			result = StringUtils.toStringValue(relativeUri);
		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				logger.warn(encodedNames[5], e);
			}
			result = "";
        }
		return result;
	}

	public String getSoapAction()
	{
		String methodName = "";
        try
        {
            // The chain starts at the Method object itself, reading the first named field and then
            // the second on its value; a failure leaves methodName empty.
            methodName = (String) ReflectionUtil.getFieldChain(method, new String[]{encodedNames[0], encodedNames[1]});
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                logger.warn(encodedNames[2], e);
            }
        }
        // An empty chain result and a failed lookup both fall back to the Method's own name.
        if (StringUtils.isEmpty(methodName))
        {
            methodName = method.getName();
        }
        return methodName;
	}

	public String getEndpointUrl()
	{
		return encodedNames[6];
	}

	public String getWsdlLocation()
	{
		throw new UnsupportedOperationException();
	}

	public String getOperationNamespace()
	{
		throw new UnsupportedOperationException();
	}

	public String getPayload()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Obfuscated string table.
	 */
	private static final String[] encodedNames =
	{
		decodeString(
			decodeChars(
		"".intern())),
		
		decodeString(
			decodeChars(
		"".intern())),
		
		decodeString(
			decodeChars(
		"".intern())),
		
		decodeString(
			decodeChars(
		"".intern())),
		
		decodeString(
			decodeChars(
		"".intern())),
		
		decodeString(
			decodeChars(
		"".intern())),
		
		decodeString(
			decodeChars(
		"".intern())),
	};
		
	 /**
	  * Only a single-character input gets this extra XOR; other lengths pass through unchanged to
	  * decodeString.
	  */
	 private static char[] decodeChars(String f)
	 {
	   char[] acc = f.toCharArray();
	   if (acc.length == 1) {
	     acc[0] ^= 0x38;
	   }
	   return acc;
	 }
		
	 /**
	  * XORs each char in place with a key picked by its index modulo 5, so index 7 uses the case 2
	  * key; the keys must match those that produced the literals, or every decoded name changes.
	  */
	 private static String decodeString(char[] acc)
	 {
	   for (int i = 0; i < acc.length; i++) {
	     int key;
	     switch (i % 5) {
	       case 0: key = 28; break;
	       case 1: key = 24; break;
	       case 2: key = 49; break;
	       case 3: key = 24; break;
	       default: key = 56; break;
	     }
	     acc[i] = (char)(acc[i] ^ key);
	   }
	   return new String(acc).intern();
	 }

}
