package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks totals, failures and a flag for each index. An index is flagged as
 * over threshold when its failure ratio reaches {@link #FLAG_THRESHOLD}.
 */
class ErrorRateTracker extends EntryInterceptor {

	private static final Logger logger = Logger.getLogger(xorDecode(xorChars("")));

	// added to the total in the denominator of the failure ratio
	public static final short PRIOR_WEIGHT = 50;

	public final AtomicBoolean[] flags = new AtomicBoolean[5001];
	public final AtomicInteger[] totals = new AtomicInteger[5001];
	public final AtomicInteger[] failures = new AtomicInteger[5001];

	// returned when the index is not valid
	public static final int UNKNOWN = -1;
	// the ratio returned when the index is not valid
	public static final double UNKNOWN_RATIO = -.1;
	private static final double FLAG_THRESHOLD = 0.5;
	
	private static final String logPrefix = xorDecode(xorChars(""));

	@Override
	public short getCapacity() {
		return 5000;
	}

	/**
	 * Returns true if the failure ratio for the given index is at least the
	 * threshold, false otherwise. The {@link #PRIOR_WEIGHT} is added to the
	 * total in the denominator.
	 *
	 * @param index
	 *            the tracked index
	 * @return true if over threshold, false otherwise
	 */
	public boolean isOverThreshold(int index) {
		double ratio = computeRatio(index);
		
		if (logger.getLevel() == Level.TRACE) {
			logger.trace(logPrefix + index + "" + ratio + "");
		}
				
		return ratio >= FLAG_THRESHOLD;
	}

	/**
	 * Computes the failure ratio for the supplied index
	 */
	private double computeRatio(int index) {
		if (!isValidIndex(index)) {
			return UNKNOWN_RATIO;
		}

		int total = totalAt(index).get();
		int errors = failureAt(index).get();

		return (errors / (double) (total + PRIOR_WEIGHT));
	}

	/**
	 * Returns number of total requests coming into the tracker for given
	 * index
	 */
	public int getTotal(int index) {
		if (!isValidIndex(index)) {
			return UNKNOWN;
		}

		return totalAt(index).get();
	}

	/**
	 * Returns number of errors recorded via this tracker for the supplied
	 * index.
	 */
	public int getFailures(int index) {
		if (!isValidIndex(index)) {
			return UNKNOWN;
		}

		return failureAt(index).get();
	}

	public boolean isFlagged(int index) {
		if (!isValidIndex(index)) {
			return false;
		}

		return flagAt(index).get();
	}

	public void setFlag(int index) {
		if (!isValidIndex(index)) {
			return;
		}

		flagAt(index).set(true);
	}

	public void incrementTotal(int index) {
		if (!isValidIndex(index)) {
			return;
		}

		totalAt(index).incrementAndGet();
	}

	public void incrementFailures(int index) {
		if (!isValidIndex(index)) {
			return;
		}

		failureAt(index).incrementAndGet();
	}

	private AtomicBoolean flagAt(int index) {
		if (flags[index] == null) {
			synchronized (flags) {
				if (flags[index] == null) {
					flags[index] = new AtomicBoolean();
				}
			}
		}

		return flags[index];
	}

	private AtomicInteger totalAt(int index) {
		if (totals[index] == null) {
			synchronized (totals) {
				if (totals[index] == null) {
					totals[index] = new AtomicInteger(0);
				}
			}
		}

		return totals[index];
	}

	private AtomicInteger failureAt(int index) {
		if (failures[index] == null) {
			synchronized (failures) {
				if (failures[index] == null) {
					failures[index] = new AtomicInteger(0);
				}
			}
		}

		return failures[index];
	}

	@Override
	public void stop() {
		clearAll();
	}

	private void clearAll() {
		
		boolean DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE = AgentFlags.CONTROL_FLAG;

		for (int i = 0; i < 5000; i++) {
			flags[i] = null;
			totals[i] = null;
			failures[i] = null;
			
			if (DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE) {
				break;
			}
		}
	}

	public void release() {

	}

	private static String xorDecode(char[] chars) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < chars.length; index++) {
			char key;
			switch (index % 5) {
				case 0: key = 'P'; break;
				case 1: key = '7'; break;
				case 2: key = 'I'; break;
				case 3: key = '\u0011'; break;
				default: key = 'e'; break;
			}
			builder.append((char) (chars[index] ^ key));
		}
		return builder.toString().intern();
	}

	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 'e';
		}
		return chars;
	}
}
