/*
 * Attaches a reflectively created wrapper object to a request in four steps. First it loads a
 * class by name through the request's own class loader and instantiates it. It then calls an init
 * method on the wrapper with a fixed string argument, and an attach method with the caller's
 * setter name. Finally it calls a register method on the request, passing a fixed key string and
 * the wrapper. The class names, method names, log messages and init argument are all decoded once
 * in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class TracerInjector
{
	public static void inject(Logger logger, String setterMethodName, Object requestAsObject) throws ReflectionException2,
            ClassNotFoundException
    {
    	
        
        if (requestAsObject == null)
        {
            logger.debug(messages[3]);
            return;
        }

        // A class-name mismatch only produces a debug line and injection continues. The
        // isDebugEnabled guard avoids building the concatenated message when debug logging is off.
        if (!targetClassName.equals(requestAsObject.getClass().getName()) && 
        		logger.isDebugEnabled())
        {
            logger.debug(messages[0] + requestAsObject.getClass().getName());
        }
        
        // Loading through the request's class loader resolves the wrapper class in the same loader
        // context as the request's class.
        Object tracerWrapper = ReflectionUtil.newInstance(ReflectionUtil.loadClass(bridgeClassName, true, requestAsObject.getClass().getClassLoader()));
        
        if (tracerWrapper == null)
        {
            logger.debug(messages[1]);
            return;
        }

        // init must run before attach on the same wrapper. Each call passes a one-element argument
        // array matched against STRING_PARAM_TYPES.
        ReflectionUtil.invokeMethod( tracerWrapper, initMethodName, ReflectionConstants.STRING_PARAM_TYPES, initArgs);
        ReflectionUtil.invokeMethod( tracerWrapper, attachMethodName, ReflectionConstants.STRING_PARAM_TYPES, new Object[] { setterMethodName });
        
        // The register method is looked up with String and the wrapper's runtime class as
        // parameter types. messages[2] is the key passed alongside the wrapper.
        ReflectionUtil.invokeMethod(requestAsObject, registerMethodName, new Class[] {String.class, tracerWrapper.getClass() }, new Object[] {
            messages[2], tracerWrapper });
    }
    
    
    private static final String targetClassName;
    private static final String bridgeClassName;
    private static final String initMethodName;
    private static final String attachMethodName;
    private static final String registerMethodName;
    private static final Object[] initArgs;
    
    static
    {
    	
    	
    	String string_to_decrypt = "";
    	bridgeClassName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	registerMethodName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	attachMethodName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	targetClassName = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	initMethodName = decryptString(decryptMe(string_to_decrypt));
    	
        // Entry 0 is a debug prefix followed by the request's class name, entry 1 the note for a
        // null wrapper, entry 2 the key passed to register and entry 3 the note for a null
        // request.
        String[] _temp = new String[4];
    	string_to_decrypt = "";
    	_temp[0] = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	_temp[1] = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	_temp[2] = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	_temp[3] = decryptString(decryptMe(string_to_decrypt));
        messages = _temp;
        
        Object[] _temp2 = new Object[1];
        string_to_decrypt = "";
        _temp2[0] = decryptString(decryptMe(string_to_decrypt));
        initArgs = _temp2;
    }
    
	/**
	 * Only a one-character input is XORed with 0x01; combined with key 0x23 at index 0, the net
	 * XOR is 0x22.
	 */
	private static char[] decryptMe(final String string_to_decrypt)
	{
		char[] string_array = string_to_decrypt.toCharArray();
		
		if (string_array.length == 1)
		{
			string_array[0] = (char)(string_array[0] ^ 0x01);
		}
		
		return string_array;
	}
	
	private static final String messages[];
	
	// XOR-decodes an obfuscated string constant.
    private static String decryptString(char[] string_array)
	{
	    // Keys cycle through 0x23, 0x41, 0x11, 0x01, 0x01 by position modulo 5, so positions 3 and
	    // 4 share the same key.
	    int len = string_array.length;
	    for (int index = 0; index < len; index++)
		{
			char c = string_array[index];
			switch (index % 5)
			{
				case 0: c ^= 0x23;
				break;
				case 1: c ^= 0x41;
				break;
				case 2: c ^= 0x11;
				break;
				case 3: c ^= 0x01;
				break;
				default: c ^= 0x01;
			}
			string_array[index] = c;
		}
		    	
		String endString = new String(string_array);
		return endString.intern();
	}
}
