/*
 * Accumulates call counts, summed durations and error counts for one tracked site, and judges each
 * window against a CallThreshold. record adds to the lifetime total and to the current window.
 * isOverThreshold compares the window's average time and error count with the threshold, then
 * zeroes the window fields whatever the outcome. Callers therefore get one verdict per window, and
 * the window's length is set by how often they call isOverThreshold.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import org.apache.log4j.Logger;

public class CallStats {
	private final static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

	private static final String[] messages = {xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))};

	private long totalCalls;

	/** Calls within the current window */
	private int windowCalls;

	/** Time accumulated within the current window */
	private int windowTime;

	/** Errors within the current window */
	private int windowErrors;

	/**
	 * Only written to the debug log, not used in any calculation.
	 */
	private long startTime;


	public CallStats(long startTime) {
		this.startTime = startTime;
	}

	public long getTotalCalls() {
		return totalCalls;
	}

	public int getWindowCalls() {
		return windowCalls;
	}


	public int getWindowTime() {
		return windowTime;
	}
	

	public int getWindowErrors() {
		return windowErrors;
	}


	public void record(int duration, boolean error) {
		totalCalls++;
		windowCalls++;
		windowTime += duration;
		if (error) { windowErrors++; }
	}


	public boolean isOverThreshold(CallThreshold site) {
		if (logger.isDebugEnabled()) {
			logger.debug(messages[5] + startTime + "");
			logger.debug(messages[3] + site.getMaxAverageTime() + messages[1] + site.getMaxErrors() + "");
		}

		try {
			// The calls check prevents division by zero, and the average uses integer division: a
			// time of 1000 over 4 calls gives 250, which exceeds a maximum of 200.
			if (windowCalls > 0 && windowTime / windowCalls > site.getMaxAverageTime()) {
				if (logger.isDebugEnabled()) {
					logger.debug(messages[2] + windowTime + messages[4] + site.getMaxAverageTime() + "");
				}
				return true;
			}

			// Reached only when the average is within its limit; an error count equal to the
			// maximum still passes.
			if (windowErrors > site.getMaxErrors()) {
				if (logger.isDebugEnabled()) {
					logger.debug(messages[0] + windowErrors + messages[4] + site.getMaxErrors() + "");
				}
				return true;
			}

		} finally {
			// The finally block also runs after either true return, so every check clears the
			// window.
			windowCalls = 0;
			windowTime = 0;
			windowErrors = 0;
		}

		return false;
	}

	// XOR-decodes an encoded string constant, first step
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x64;
		}
		return chars;
	}

	// XOR-decodes an encoded string constant, second step
	private static String xorDecode(char[] chars) {
		for (int ii = 0; ii < chars.length; ii++) {
			int key;
			switch (ii % 5) {
				case 0: key = 8; break;
				case 1: key = 86; break;
				case 2: key = 67; break;
				case 3: key = 92; break;
				default: key = 100; break;
			}
			chars[ii] = (char) (chars[ii] ^ key);
		}
		return new String(chars).intern();
	}
}
