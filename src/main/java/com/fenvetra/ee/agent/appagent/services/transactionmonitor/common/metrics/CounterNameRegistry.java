/*
 * Gives each of six info-point performance counter types a fixed display name, used when a metric
 * key has no explicit name of its own. A lookup table is filled once during class initialisation
 * from the string constants in messages, and nameOf reads from it. Nothing writes to the table
 * after initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.HashMap;
import java.util.Map;

public class CounterNameRegistry
{
	private static final Map<InfoPointPerformanceCounterType, CounterName> counterNames;
	/**
	 * Static fields and blocks run in textual order, so messages must be declared above the second
	 * static block; moving it below would make that block read a null array.
	 */
	private static final String[] messages = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	static
	{
		counterNames = new HashMap<>();
	}

	static
	{
		// The messages indices do not follow the order of the puts; for example, AVERAGE_CPU_USED
		// takes entry 1 and NUMBER_OF_CALLS takes entry 3.
		counterNames.put(InfoPointPerformanceCounterType.CALLS_PER_MIN, new CounterName(messages[0]));

		counterNames.put(InfoPointPerformanceCounterType.NUMBER_OF_CALLS, new CounterName(messages[3]));

		counterNames.put(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, new CounterName(messages[2]));

		counterNames.put(InfoPointPerformanceCounterType.ERRORS_PER_MIN, new CounterName(messages[4]));

		counterNames.put(InfoPointPerformanceCounterType.NUMBER_OF_ERRORS, new CounterName(messages[5]));

		counterNames.put(InfoPointPerformanceCounterType.AVERAGE_CPU_USED, new CounterName(messages[1]));
	}

	/**
	 * Only the six types put above are mapped; any other value, or null, makes get return null and
	 * the .name access throws NullPointerException.
	 */
	static String nameOf(InfoPointPerformanceCounterType counter)
	{
		return counterNames.get(counter).name;
	}

	// Removes the rotating XOR mask from an encoded string constant
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			int key;
			// The key depends only on the position modulo 5, so it cycles through the five values;
			// for example, index 7 gives 7 % 5 = 2, which is key 16.
			switch (i % 5)
			{
				case 0:
					key = 116;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 16;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 110;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes repeated decodes of equal text share one String instance.
		return new String(chars).intern();
	}
}
