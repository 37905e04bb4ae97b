package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * Extracts a <code>Map</code> reached through a chain of fields.
 */
public class MapFieldExtractor
{
	private static final String[] lookupStrings =
		{ decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Follows a chain of three fields from the given object and returns the
	 * last value as a Map.
	 * 
	 * @param baseObject
	 *            object to start from.
	 * @param logger
	 *            Log4j Logger
	 * @return the map, or null if a step is null or the value is not a Map
	 * @throws ReflectionException2
	 *             when reflective access fails
	 */
	public static Map<String, String> extractMapField(Object baseObject,
			Logger logger) throws ReflectionException2
	{
		Map<String, String> map = null;

		if (baseObject != null)
		{
			Object serviceClient =
					ReflectionUtil.getFieldValue(baseObject, lookupStrings[5]);
			if (serviceClient != null)
			{
				Object adminClient =
						ReflectionUtil.getFieldValue(serviceClient, lookupStrings[4]);
				if (adminClient != null)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug(lookupStrings[2]);
					}
					Object nameMap =
							ReflectionUtil.getFieldValue(adminClient, lookupStrings[3]);
					try
					{
						if (nameMap == null)
						{
							map = null;
						}
						else
						{
							map = (Map<String, String>) nameMap;
						}
					}
					catch (ClassCastException e)
					{
						logger.info(lookupStrings[0]
								+ nameMap.getClass().getName() + lookupStrings[1]);
						map = null;
					}
				}
			}
		}

		return map;
	}

	// Decodes an obfuscated string constant.
	private static String decode(String str)
	{
		char cArr[] = str.toCharArray();

		for (int j = 0; j < cArr.length; j++)
		{
			int key;
			switch (j % 5)
			{
				case 0:
					key = 64;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 60;
					break;
			}
			cArr[j] ^= key;
		}

		String s = new String(cArr);
		return s.intern();
	}

}
