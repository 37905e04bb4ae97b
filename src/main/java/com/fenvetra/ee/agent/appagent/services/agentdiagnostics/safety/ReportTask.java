/*
 * Runs on the failure tracker's fixed-rate schedule. Each run either stops that scheduling when
 * the shared counts map is empty, or copies the map and passes the copy to
 * FailureTracker.registerListener. An InstrumentationException from registration is logged with
 * the class's simple name and is not thrown out of run.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

/**
 * Periodic task that hands a snapshot of the tracked classes to the failure
 * tracker, and stops the scheduling once nothing is tracked.
 */
class ReportTask implements Task {

	private static final Logger logger = Logger.getLogger(xorDecode(xorChars("")));

	private ActiveRequestMap<String, ConcurrentSet<Integer>> counts;
	private FailureTracker tracker;

	private static final String logSuffix = xorDecode(xorChars(""));

	ReportTask(ActiveRequestMap<String, ConcurrentSet<Integer>> counts,
			FailureTracker tracker) {
		this.counts = counts;
		this.tracker = tracker;
	}

	@Override
	public void run() {

		// An empty map means every class was untracked or cleared. stopScheduling cancels this
		// task and resets the tracker's flag, so a later track or recordFailure schedules a fresh
		// one.
		if (counts.isEmpty()) {
			tracker.stopScheduling();
			return;
		}

		// The copy fixes which keys are registered this run while other threads keep adding to
		// counts. The value sets are the same objects as in counts.
		ActiveRequestMap<String, ConcurrentSet<Integer>> map = new ActiveRequestMap<String, ConcurrentSet<Integer>>();
		map.putAll(counts);
		try {

			tracker.registerListener(map);

		} catch (InstrumentationException ex) {
			ex.log(logger, getClass().getSimpleName()
					+ logSuffix);
		}
	}

	private static String xorDecode(char[] chars) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < chars.length; index++) {
			char key;
			switch (index % 5) {
				case 0: key = '\t'; break;
				case 1: key = 'v'; break;
				case 2: key = 'T'; break;
				case 3: key = 't'; break;
				default: key = '%'; break;
			}
			builder.append((char) (chars[index] ^ key));
		}
		return builder.toString().intern();
	}

	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '%';
		}
		return chars;
	}
}
