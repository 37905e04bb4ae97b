/*
 * Decides whether a transaction gets a cross-application snapshot. getDecision asks for one only
 * when the transaction monitor has cross-app snapshots turned on, the shared MonitorSettings
 * limiter is not full, and tryAcquire grants the given id a slot; every other path returns the
 * default settings. Configuration updates are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import org.apache.log4j.Logger;

/**
 * Snapshot policy for cross-application traffic.
 */
public class CrossAppSnapshotPolicy implements SnapshotListener {
	private final Logger logger = Logger.getLogger(CrossAppSnapshotPolicy.strings[0]);
	/**
	 * Limiter fetched once per instance from RequestCounter; getDecision checks isFull before
	 * trying tryAcquire on it.
	 */
	private final MonitorSettings monitorSettings = RequestCounter.getDiagnostic();
	private static final String[] strings;

	static {
		// Built once when the class loads, before any instance field is set, so the logger field
		// can read entry 0; entry 1 is the trace message written when the limiter is full.
		strings = new String[]{decode(""), decode("")};
	}

	@Override
	public SnapshotPolicy getSnapshotPolicy() {
		return SnapshotPolicy.CROSS_APP_POLICY;
	}

	@Override
	public void updateConfigurations(BTConfigurations btConfigurations) {
	}

	@Override
	public SnapshotSettings getDecision(TransactionContext5 context5, long id) {
		if (TransactionMonitorService3.getTransactionMonitor().isCrossAppSnapshotEnabled()) {
			// A full limiter only logs at trace level and is never asked to acquire, so the call
			// falls through to the defaults.
			if (monitorSettings.isFull()) {
				logger.trace(strings[1]);
			} else if (monitorSettings.tryAcquire(id)) {
				return new SnapshotSettings(true, DecisionReason.crossApp());
			}
		}
		// Reached when cross-app snapshots are off, the limiter is full, or tryAcquire refused the
		// id.
		return SnapshotSettings.defaults;
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String s) {
		// Each character is XORed with a key picked by its index modulo 5, so index 5 reuses the
		// key of index 0; the length is unchanged and the result is interned.
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 17;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 32;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
