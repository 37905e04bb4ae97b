/*
 * Formats an ObjectName and an attribute name with one of two patterns decoded at class
 * initialization. As a side effect, each method flips a shared AgentFlags field.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.util.AgentFlags;

import javax.management.ObjectName;

public class JmxNameFormatter
{
	private static final String nameFormat;
	private static final String altNameFormat;

	static
	{
		altNameFormat = decode("");
		nameFormat = decode("");
	}

	public static String formatObjectName(ObjectName objectName, String attributeName)
	{
		// toggleFlag is read before formatting; when syncFlag is set, toggleFlag is replaced by
		// the negation of that earlier value.
		boolean nonFatalError = !AgentFlags.toggleFlag;
		String result = String.format(nameFormat, objectName, attributeName);
		if(AgentFlags.syncFlag)
		{
			AgentFlags.toggleFlag = nonFatalError;
		}
		return result;
	}
	public static String formatObjectNameAlt(ObjectName objectName, String attributeName)
	{
		// If toggleFlag was true on entry, syncFlag is inverted after formatting.
		boolean nonFatalError = AgentFlags.toggleFlag;
		String result = String.format(altNameFormat, objectName, attributeName);
		if(nonFatalError)
		{
			AgentFlags.syncFlag = !AgentFlags.syncFlag;
		}
		return result;
	}

	// Format strings are stored XOR-masked and decoded at class initialization.
	private static String decode(String value)
	{
		// Works on the copy returned by toCharArray, XORing each character with a key chosen by
		// its index modulo 5.
		char[] chars = value.toCharArray();
		for(int index = 0; index < chars.length; index++)
		{
			int key;
			switch(index % 5)
			{
				case 0:
					key = 16;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 61;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
