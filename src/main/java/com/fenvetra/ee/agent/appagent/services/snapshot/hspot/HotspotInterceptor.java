/*
 * Concrete hotspot interceptor that takes all callback and per-thread data handling from
 * AHotspotInterceptor and only supplies its registry id, name and description, the last two built
 * once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Out-of-line hotspot interceptor.
 *
 */
public class HotspotInterceptor extends AHotspotInterceptor {
	
	/** The Interceptor's name */
	private static final String NAME = decodeString(decodeChars(""));
	/** A description of the interceptor's functionality */
	private static final String DESCRIPTION = decodeString(decodeChars(""));
	/** The Interceptor's Interceptor ID */
	private static final FastInterceptorClassRegistry.Id ID = FastInterceptorClassRegistry.Id.HotspotInterceptor;

	/** Get the id. */
	@Override
	public int getInterceptorId() {
		// The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
		// changes the returned value.
		return ID.ordinal();
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
	
	private static char[] decodeChars(String src) {
		return src.toCharArray();
	}

	private static String decodeString(char[] chars) {
		// Each char is XORed in place with a key picked by idx % 5, so the key repeats every five
		// positions; the result is interned.
		for (int idx = 0, len = chars.length; idx < len; idx++)
			chars[idx] ^= (idx % 5 == 0) ? 0x24 : (idx % 5 == 1) ? 0x40 : (idx % 5 == 2) ? 0x0e : (idx % 5 == 3) ? 0x62 : 0x26;
		return new String(chars).intern();
	}
}
