/*
 * Keeps string labels for objects in a shared static cache: setLabel stores a label under the
 * object, and getLabel looks it up, falling back to the empty constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;

import java.util.EnumSet;
import java.util.Map;

public class IdentityLabelRegistry {
	/**
	 * Built with IDENTITY_COMPARISONS, so keys match by reference and two equal but distinct
	 * objects keep separate labels.
	 */
	private static final Map<Object, String> labels = new CacheBuilder()
			.withOptions(EnumSet.of(Option.IDENTITY_COMPARISONS))
			.withGroup(decode("".toCharArray()))
			.withName(decode("".toCharArray())).build();
	
	public static final String empty = "";
	
	public static void setLabel(Object o, String label) {
		labels.put(o, label);
	}
	
	public static String getLabel(Object o) {
		// Null is answered before any lookup, and a missing label also yields empty, so getLabel
		// never returns null.
		if (null == o) {
			return empty;
		}
		String label = labels.get(o);
		return null == label ? empty : label;
	}

	// Reverses the position-dependent XOR applied to string constants.
	private static String decode(char[] chars) {
		char key = (char)0;
		char[] buffer = chars;
		int length = buffer.length;
		for (int index = 0; length > index; index = index + (1 << 4)/(1 << 4)) {
			switch (index % 5) {
				case 0: key = (char)95; break;
				case 1: key = (char)56; break;
				case 2: key = (char)23; break;
				case 3: key = (char)122; break;
				default: key = (char)95; break;
			}
			buffer[index] = (char)(buffer[index] ^ key);
		}
		return new String(buffer).intern();
	}
}
