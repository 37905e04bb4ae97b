/*
 * Provides a base snapshot sink whose default operations accept nothing: add returns false, drain
 * returns a new empty list, isFull returns false, and clear just drains with no upper bound.
 * Subclasses override these and reuse recordMetrics, which counts a purged or rejected snapshot
 * against its business transaction only in diagnostic mode.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import org.apache.log4j.Logger;

/**
 * Convenience implementation of snapshot sink.
 */
public abstract class AbstractSnapshotSink implements SnapshotSink {

	private final Logger logger;

	/**
	 * Decoded once at class load by xorDecode and used as the error log text in recordMetrics.
	 */
	private static final String message = xorDecode("");

	public AbstractSnapshotSink(Logger logger) {
		this.logger = logger;
	}
	
    /**
     * Records purged or rejected snapshot metrics
     */
    public void recordMetrics(Snapshot snapshot, boolean purge) {
        if (DiagnosticMode.enabled) {
            try {
                if (purge) {
                    snapshot.getBusinessTransaction().getMetrics().getPurgedCount().addValue(1L);
                } else {
                    snapshot.getBusinessTransaction().getMetrics().getRejectedCount().addValue(1L);
                }
            } catch (Exception e) {
                // An Exception raised while reaching the counters is logged here rather than
                // passed on to the caller.
                logger.error(message, e);
            }
        }
    }

	/**
	 * Add a new snapshot, if applicable.
	 */
	public boolean add(Snapshot snapshot) {
		return false;
	}

	public java.util.ArrayList<Snapshot> drain(int maxcount) {
		return new java.util.ArrayList<Snapshot>();
	}

	public void clear() {
		// Integer.MAX_VALUE lets an overriding drain remove every held snapshot; the default drain
		// here holds none.
		drain(Integer.MAX_VALUE);
	}

	public boolean isFull() {
		return false;
	}

	// XOR-decodes an encoded string constant
	private static String xorDecode(String s) {
		char[] chars = s.toCharArray();
		// Each char is XORed with one of five keys chosen by its index modulo 5, so index 7 uses
		// the case 2 key.
		for (int ii = 0; ii < chars.length; ii++) {
			int key;
			switch (ii % 5) {
				case 0: key = 5; break;
				case 1: key = 104; break;
				case 2: key = 105; break;
				case 3: key = 20; break;
				default: key = 122; break;
			}
			chars[ii] = (char) (chars[ii] ^ key);
		}
		return new String(chars).intern();
	}
}
