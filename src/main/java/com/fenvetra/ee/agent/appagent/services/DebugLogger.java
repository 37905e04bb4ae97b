/*
 * Adapts the MessageSink debug call to the logger returned by ServiceLocator.getLogger(). The text
 * around the logged object comes from a two-entry string table that the static initializer builds
 * when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.MessageSink;

class DebugLogger implements MessageSink {
	/**
	 * Entry 1 is placed before the logged object and entry 0 after it, so swapping the entries
	 * changes the message layout.
	 */
	private static final String[] strings;

	// Decodes the string table.
	static {
		// Each entry is decoded by XOR-ing every char with a key that repeats every five
		// positions, and the result is interned.
		String[] strs = new String[2];
		char[] ca = "".toCharArray();
		for (int i = 0; i < ca.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 104;
					break;
			}
			ca[i] = (char) (ca[i] ^ key);
		}
		strs[0] = new String(ca).intern();
		char[] cb = "".toCharArray();
		for (int i = 0; i < cb.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 104;
					break;
			}
			cb[i] = (char) (cb[i] ^ key);
		}
		strs[1] = new String(cb).intern();
		strings = strs;
	}

	private DebugLogger() {
	}

	/**
	 * Only this constructor is reachable outside the class, so a caller must hold an AccessMarker
	 * to create an instance.
	 */
	DebugLogger(AccessMarker marker) {
		this();
	}

	@Override
	public void logDebug(Object obj) {
		// The flag is read before logging, so a change to debugState made during the log call does
		// not affect this call.
		int stt=AgentFlags.debugState;
		ServiceLocator.getLogger().debug(strings[1]+obj+strings[0]);
		// Flips the shared AgentFlags.toggle on each call while debugState is nonzero.
		if (stt != 0) AgentFlags.toggle = !AgentFlags.toggle;
	}
}
