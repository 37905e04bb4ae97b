/*
 * Walks the List stored in one field of an object and passes each element to TracerInjector.inject
 * with the caller's logger and setter method name. A null list is logged at debug level and
 * skipped. When AgentFlags.loopFlag is non-zero, only the first element is processed. The field
 * name and the log message are decoded once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.List;

/**
 *
 * Reads a list reflectively from an object and hands each element to TracerInjector.
 */
public class ListTraverser
{
	public static void processList(Logger logger, String setterMethodName, Object collectionList) throws ReflectionException2,
        ClassNotFoundException
    {
		// The flag is read once before iterating, so changing it mid-loop has no effect. For
		// example, a three-element list with a non-zero flag gets one inject call, and with a zero
		// flag it gets three.
		int endForLoop = AgentFlags.loopFlag;
		// The cast is unchecked here; a field holding something other than a List throws
		// ClassCastException.
		final List list = (List)ReflectionUtil.getFieldValue(collectionList, messages[0]);

        if (list == null)
        {
            logger.debug(messages[1]);
            return;
        }
        
		// Any ReflectionException2 or ClassNotFoundException from inject leaves this method at
		// once, so elements after the failing one are not processed.
		for (final Object nextElement : list)
        {            
        	TracerInjector.inject(logger, setterMethodName, nextElement);
        	
            if (endForLoop != 0)
            {
                break;
            }
        }
        
    }
	
	private static final String[] messages;
	// XOR-decodes the obfuscated string constants.
    static
    {
        String[] temp = new String[2];
    	String endString = null;
    	
    	// Entry 0 is the field name read in processList and entry 1 the debug message for a null
    	// list. Both use the key cycle 0x3a, 0x6d, 0x38, 0x1d, 0x64 by position modulo 5.
    	String _temp = "";
    	char[] string_array = _temp.toCharArray();
    	int len = string_array.length;
    	for (int index = 0; index < len; index++)
    	{
    		char c = string_array[index];
    		switch (index % 5)
    		{
    			case 0: c ^= 0x3a;
    			break;
    			case 1: c ^= 0x6d;
    			break;
    			case 2: c ^= 0x38;
    			break;
    			case 3: c ^= 0x1d;
    			break;
    			default: c ^= 0x64;
    		}
    		string_array[index] = c;
    	}
    	
    	endString = new String(string_array);
    	temp[0] = endString.intern();
    	
    	_temp = "";
    	string_array = _temp.toCharArray();
    	len = string_array.length;
    	for (int index = 0; index < len; index++)
    	{
    		char c = string_array[index];
    		switch (index % 5)
    		{
    			case 0: c ^= 0x3a;
    			break;
    			case 1: c ^= 0x6d;
    			break;
    			case 2: c ^= 0x38;
    			break;
    			case 3: c ^= 0x1d;
    			break;
    			default: c ^= 0x64;
    		}
    		string_array[index] = c;
    	}
    	
    	endString = new String(string_array);
    	temp[1] = endString.intern();
    	
        messages = temp;
    }
}
