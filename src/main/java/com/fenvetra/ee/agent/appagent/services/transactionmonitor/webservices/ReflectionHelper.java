/*
 * Static helpers pull names and properties out of arbitrary objects by reflection, taking every
 * member name from decoded string tables. getStringProperty and getProperty share resolveTarget,
 * which reads a named field, and then call the same one-parameter method on that field's value.
 * They differ only in their argument array and in casting the result to String. Every helper
 * returns null when reflection fails and logs the cause only at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ReflectionHelper
{
	/**
	 * The logger name is a decoded prefix followed by this class's simple name.
	 */
	private static final Logger logger =
		Logger.getLogger(
                decodeString(
                	decodeChars(
                "".intern())) + ReflectionHelper.class.getSimpleName());
		
	/**
	 * Argument arrays for the one-parameter call: stringPropertyArgs feeds getStringProperty and
	 * oneArg feeds getProperty.
	 */
	private static final Object[] stringPropertyArgs = 
		new Object[]
		{
			decodeString(
				decodeChars(
			"".intern()))
		};
		
	private static final Object[] oneArg = 
		new Object[]
		{
			decodeString(
				decodeChars(
			"".intern()))
		};
	
	/**
	 * Three decoded names handed together to ReflectionUtil.invokeFirst by getNameField.
	 */
	private static final String[] paramTypes =
		new String[]
     	{
			decodeString(
				decodeChars(
			"".intern())),
			
			decodeString(
				decodeChars(
			"".intern())),
			
			decodeString(
				decodeChars(
			"".intern()))
    	};
	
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
		"".intern()))
	};
	
	public static String getNameField(Object target)
	{
		String result = null;
		try
		{
			// Casts whatever invokeFirst returns to String; a reflection failure keeps result
			// null.
			result = (String) ReflectionUtil.invokeFirst(
				target, 
				paramTypes);
		}
		catch (ReflectionException2 e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(encodedNames[1], e);
			}
		}
		return result;
	}
	
	public static String getStringProperty(Object target)
	{
		String result = null;
		try
		{
			Object targetValue = resolveTarget(
				target);
			// A null field value short-circuits to null before any method call, so callers see the
			// same null for an absent value and for a failure.
			if (targetValue == null)
			{
				return null;
			}
			result = (String) ReflectionUtil.invokeMethod(
				targetValue,
				encodedNames[3],
				ReflectionConstants.STRING_PARAM_TYPES,
				stringPropertyArgs);
		}
		catch (ReflectionException2 e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(encodedNames[4], e);
			}
		}
		return result;
	}

	public static Object getProperty(Object target)
	{
		Object result = null;
		try
		{
			Object targetValue = resolveTarget(
				target);
			if (targetValue == null)
			{
				return null;
			}
			result = ReflectionUtil.invokeMethod(
				targetValue,
				encodedNames[3],
				ReflectionConstants.STRING_PARAM_TYPES,
				oneArg);
		}
		catch (ReflectionException2 e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(encodedNames[2], e);
			}
		}
		return result;
	}
		
	/**
	 * Declares ReflectionException2 instead of catching it, so each public caller logs the failure
	 * with its own message.
	 */
	private static Object resolveTarget(Object target)
			throws ReflectionException2
	{
		Object result = 
			ReflectionUtil.getFieldValue(
				target, 
				encodedNames[0]);
		return result;
	}
		
	 private static char[] decodeChars(String f)
	 {
	   char[] acc = f.toCharArray();
	   if (acc.length == 1) {
	     // Single-character inputs get this extra XOR before decodeString; longer ones do not.
	     acc[0] ^= 0x6e;
	   }
	   return acc;
	 }
		
	 /**
	  * Applies the same index-modulo-5 XOR as ReflectedMethodInfo but with this class's own keys,
	  * so for i = 12 the value 12 % 5 = 2 selects 55; literals encoded for one class are not
	  * interchangeable with the other.
	  */
	 private static String decodeString(char[] acc)
	 {
	   for (int i = 0; i < acc.length; i++) {
	     int key;
	     switch (i % 5) {
	       case 0: key = 111; break;
	       case 1: key = 24; break;
	       case 2: key = 55; break;
	       case 3: key = 42; break;
	       default: key = 110; break;
	     }
	     acc[i] = (char)(acc[i] ^ key);
	   }
	   return new String(acc).intern();
	 }

}
