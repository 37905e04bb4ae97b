/*
 * Reads endpoint details from an object by reflection, first unwrapping it in the constructor
 * through two chained no-argument calls and keeping the final value in wrapped. Each accessor then
 * makes one or two further named calls on wrapped. getOperation and getEndpointUrl split the same
 * string value at a separator, getSoapAction follows a second chain, and getPayload makes a single
 * call. On a reflection failure each logs a warning with a decoded message plus the exception
 * text, unless the exception is suppressed, and returns an empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ServiceEndpointInfo
	implements ReflectiveNameSource
{

    private static final Logger logger =
        Logger.getLogger(
            decodeString(
            	decodeChars(
            "".intern())));

	/**
	 * Public decoded member names, used in this class as method names passed to
	 * ReflectionUtil.invokeMethod.
	 */
	public static final String classFieldName =
		decodeString(
			decodeChars(
		"".intern()));
	
	public static final String instanceFieldName =
		decodeString(
			decodeChars(
		"".intern()));
	
	public static final String nameFieldName =
		decodeString(
			decodeChars(
		"".intern()));
	
	public static final String valueFieldName =
		decodeString(
			decodeChars(
		"".intern()));
	
	public static final String stringFieldName =
		decodeString(
			decodeChars(
		"".intern()));
	
	public static final String endpointFieldName =
		decodeString(
			decodeChars(
		"".intern()));
	
	public static final String pathFieldName =
		decodeString(
			decodeChars(
		"".intern()));

	/**
	 * Set only by the constructor; if unwrapping fails it stays null, and the reflective accessors
	 * then receive null as their target.
	 */
	private Object wrapped;
	private Object secondaryTarget;
	
	public ServiceEndpointInfo(Object target)
	{
		try
		{
			// First call on target, then a second call on its result; both must succeed for
			// wrapped to be set.
			Object javaClass = ReflectionUtil.invokeMethod(target,
					classFieldName);
			this.wrapped = ReflectionUtil.invokeMethod(
							javaClass,
							instanceFieldName);
		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				// messages is indexed by caller: 0 constructor, 1 getPayload, 2 getOperation, 3
				// getEndpointUrl, 4 getSoapAction.
				logger.warn(messages[0]+e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the part of the qualified name before the separator.
	 */
	public String getOperation()
	{
		String result;
		try
		{
			// Same two-call chain as getEndpointUrl; the two methods differ only in which side of
			// the separator they keep.
			Object endpointQName = ReflectionUtil.invokeMethod(wrapped,
							valueFieldName);
			String endpointURL = (String) ReflectionUtil.invokeMethod(endpointQName,
							stringFieldName);				
			result = endpointURL.substring(0, 
				endpointURL.indexOf(
					""));
        }
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				logger.warn(messages[2]+e.getMessage(), e);
			}
			result = "";
        }
		return result;
	}
	
	public String getEndpointUrl()
	{
		String result;
		try
		{
			Object endpointQName = ReflectionUtil.invokeMethod(wrapped,
							valueFieldName);
			String endpointURL = (String) ReflectionUtil.invokeMethod(endpointQName,
							stringFieldName);
			// The +1 skips the separator character at position k, so the result runs from k + 1 to
			// the end; if indexOf finds nothing it returns -1 and the whole string comes back.
			result = endpointURL.substring(1+endpointURL.indexOf(""), 
					endpointURL.length());				
        }
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				logger.warn(messages[3]+e.getMessage(), e);
			}
			result = "";
        }				
		return result;
	}
	
	public String getSoapAction()
	{
		String result;
		try
		{
			// Calls endpointFieldName on wrapped and then pathFieldName on that result, casting
			// the second to String.
			Object target = ReflectionUtil.invokeMethod(wrapped,
							endpointFieldName);
			result = (String) ReflectionUtil.invokeMethod(target,
							pathFieldName);				
        }
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				logger.warn(messages[4]+e.getMessage(), e);
			}
			result = "";
        }				
		return result;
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
		// Starts as the empty string so a failed call still returns a non-null value.
		String result = ""; 
        try
        {
            result = (String) ReflectionUtil.invokeMethod(wrapped,
					nameFieldName);
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                logger.warn(messages[1]+e.getMessage(), e);
            }
        }
        return result;
	}

	
	 private static char[] decodeChars(String d)
	 {
	   char[] arr = d.toCharArray();
	   if (arr.length == 1) {
	     arr[0] ^= 0x6f;
	   }
	   return arr;
	 }
		
	 /**
	  * XORs each char in place with one of five keys chosen by index modulo 5, so index 9 uses the
	  * default key; decodeChars runs first and changes only single-character input.
	  */
	 private static String decodeString(char[] arr)
	 {
	   for (int i = 0; i < arr.length; i++) {
	     int key;
	     switch (i % 5) {
	       case 0: key = 77; break;
	       case 1: key = 64; break;
	       case 2: key = 92; break;
	       case 3: key = 121; break;
	       default: key = 111; break;
	     }
	     arr[i] = (char)(arr[i] ^ key);
	   }
	   return new String(arr).intern();
	 }
		
	 /**
	  * Declared after the decoders but initialised with the other statics when the class loads,
	  * before any instance method can read it.
	  */
	 private static final String[] messages =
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
	 };

}
