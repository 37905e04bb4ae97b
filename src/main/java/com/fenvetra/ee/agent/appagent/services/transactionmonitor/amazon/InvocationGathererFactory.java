/*
 * Turns class metadata into an interceptor handle for method-invocation data gathering. transform
 * takes the metadata's root XML element, has MethodConfigFactory build a
 * MethodInvocationDataGathererConfig from it and wraps that config in an InvocationDataGatherer.
 * The two log messages come from a table decoded once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMetadata;
import com.fenvetra.ee.agent.appagent.services.bciengine.Transformer2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.proto.MethodConfigFactory;
import org.apache.log4j.Logger;

public class InvocationGathererFactory implements Transformer2
{
	private static final Logger logger = Logger.getLogger(decryptString(decryptMe("")));

	/**
	 * Returns null rather than throwing in two cases, and callers receive no handle in either one.
	 * Missing metadata is logged at warn level, and metadata without a root element is logged at
	 * debug level.
	 */
	public InterceptorHandle transform(ClassMetadata inClassMetadata)
	{
	    if (inClassMetadata == null)
	    {
	        logger.warn(messages[0]);
	        return null;
	    }
	    
	    Element dgNode = inClassMetadata.getRootElement();
	    
	    if (dgNode == null)
	    {
	    	logger.debug(messages[1]);
	        return null;
	    }
	    
	    MethodInvocationDataGathererConfig methodInvocationDataGatherer = MethodConfigFactory
	            .create(dgNode);
	    return new InvocationDataGatherer(methodInvocationDataGatherer);
	}
	
	private static final String messages[];
    static
    {
    	String string_to_decrypt = "";
    	
        // Entry 0 is the warning for null metadata and entry 1 the debug note for a missing root
        // element.
        String[] _temp = new String[2];
    	_temp[0] = decryptString(decryptMe(string_to_decrypt));
    	string_to_decrypt = "";
    	_temp[1] = decryptString(decryptMe(string_to_decrypt));
        messages = _temp;
    }
    
	/**
	 * Only a one-character input is altered, by XOR with 0x19. It then meets key 0x7d at index 0
	 * of decryptString, so the net XOR is 0x64.
	 */
	private static char[] decryptMe(final String string_to_decrypt)
	{
		char[] string_array = string_to_decrypt.toCharArray();
		
		if (string_array.length == 1)
		{
			string_array[0] = (char)(string_array[0] ^ 0x19);
		}
		
		return string_array;
	}

	// XOR-decodes an obfuscated string constant.
    private static String decryptString(char[] string_array)
	{
	    // Keys repeat every five characters in the order 0x7d, 0x3e, 0x3b, 0x29, 0x19, and the
	    // array is overwritten in place before interning.
	    int len = string_array.length;
	    for (int index = 0; index < len; index++)
		{
			char c = string_array[index];
			switch (index % 5)
			{
				case 0: c ^= 0x7d;
				break;
				case 1: c ^= 0x3e;
				break;
				case 2: c ^= 0x3b;
				break;
				case 3: c ^= 0x29;
				break;
				default: c ^= 0x19;
			}
			string_array[index] = c;
		}
		    	
		String endString = new String(string_array);
		return endString.intern();
	}
}
