/*
 * Keeps finished request segments, each with its error records and exit-call text, in a bounded
 * queue until they can be reported. addSegment enqueues entries; each drainCompletedSegments call
 * ages every entry, passes the ones that are complete to the SegmentFilter sink, appends their
 * exit-call summary through SnapshotDispatcher, returns their data and takes them off the queue.
 * Whether an error counts is decided by isSnapshotWorthy, which asks the same sink to resolve
 * throwable contexts to error ids.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.NonThrowableMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableCarrier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableCarrier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SegmentCollector {
	private static final Logger logger;

	/**
	 * Shared by threads calling addSegment and the thread calling drainCompletedSegments.
	 */
	private final ConcurrentLinkedQueue<PendingSegment> pendingSegments;
	private final SegmentFilter snapshotSink;
	private static final String[] strings = {decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars(""))};

	static {
		logger = Logger.getLogger(decode(toChars("")));
	}

	public SegmentCollector(SegmentFilter snapshotSink) {
		// Created with a capacity argument of 500.
		pendingSegments = new BoundedQueue(500, strings[0], strings[1]);
		this.snapshotSink = snapshotSink;
	}

	public List<RequestSegmentData> drainCompletedSegments() {
		int testFlag = AgentFlags.flowFlag ? 1 : 0;
		if (pendingSegments.isEmpty()) {
			return CollectionUtils2.emptyList();
		}
		boolean isDebug = logger.isDebugEnabled();
		List<RequestSegmentData> result = new ArrayList<>();
		// Finished entries are gathered here and removed only after the loop over the queue ends.
		List<PendingSegment> completedSegments = new ArrayList<>();
		for (PendingSegment pending : pendingSegments) {
			// tick() runs on every drain before the age check, so each drain that visits an entry
			// moves it closer to the limit of five.
			pending.tick();
			// Segments seen by more than five drains are removed; they are reported only
			// if they carry deep-dive data or a qualifying error.
			if (pending.ticks > 5) {
				// Deep-dive data alone is enough to report an aged segment; without it, a single
				// error that passes isSnapshotWorthy is enough.
				boolean hasDeepDive = pending.data.isHasDeepDiveData();
				if (!hasDeepDive) {
					for (ErrorRecord record : pending.errorRecords) {
						if (isSnapshotWorthy(record)) {
							hasDeepDive = true;
							if (testFlag == 0)
								break;
						}
						if (testFlag != 0)
							break;
					}
				} else if (isDebug) {
					logger.debug(strings[4] + pending.data.getRequestGUID() + strings[2] + strings[3]);
				}
				if (hasDeepDive) {
					snapshotSink.captureSegment(pending.data, pending.errorRecords);
					SnapshotDispatcher.appendSummary(pending.data, pending.exitCalls);
					result.add(pending.data);
				}
				// Aged entries are queued for removal whether or not they were reported; an aged
				// entry whose errors all fail the check is dropped without reaching the sink.
				completedSegments.add(pending);
				if (testFlag == 0)
					continue;
			}
			// Otherwise a segment completes once an error marks it asynchronous (-3)
			// or all of its errors qualify.
			boolean isSnapshotWorthy = true;
			// With no error records the flag stays true, so a segment with no errors completes on
			// the first drain that sees it.
			boolean isAsynchronous = false;
			for (Iterator<ErrorRecord> iterator = pending.errorRecords.iterator(); iterator.hasNext();) {
				ErrorRecord record = iterator.next();
				// A record with the suppressed id makes the segment go to captureAsyncSegment
				// rather than captureSegment, even if other records would have failed.
				if (record.getId() == ErrorCollector.SUPPRESSED_ID) {
					isAsynchronous = true;
					if (testFlag == 0)
						break;
				}
				if (!SegmentCollector.this.isSnapshotWorthy(record))
					isSnapshotWorthy = false;
				if (testFlag != 0)
					break;
			}
			if (isAsynchronous) {
				SegmentCollector.this.snapshotSink.captureAsyncSegment(pending.data, pending.errorRecords);
				SnapshotDispatcher.appendSummary(pending.data, pending.exitCalls);
				result.add(pending.data);
				completedSegments.add(pending);
				if (testFlag == 0)
					continue;
			}
			// A segment with a failing error and no suppressed id stays in the queue and is
			// checked again on later drains until it ages out.
			if (isSnapshotWorthy) {
				SegmentCollector.this.snapshotSink.captureSegment(pending.data, pending.errorRecords);
				SnapshotDispatcher.appendSummary(pending.data, pending.exitCalls);
				result.add(pending.data);
				completedSegments.add(pending);
				if (isDebug) {
					SegmentCollector.logger.debug(strings[5] + pending.data.getRequestGUID() + strings[2] + strings[6]);
				}
			}
			if (testFlag != 0)
				break;
		}
		for (PendingSegment pending : completedSegments) {
			pendingSegments.remove(pending);
			if (testFlag != 0)
				break;
		}
		return result;
	}

	/**
	 * The records and exit-call text are kept as given and read only when the segment completes.
	 */
	public void addSegment(RequestSegmentData data, Collection<ErrorRecord> records, String exitCalls) {
		pendingSegments.offer(new PendingSegment(data, records, exitCalls));
	}

	/**
	 * A THROWABLE record that is not a NonThrowableMarker qualifies only if the sink resolves both
	 * its error context and that context's throwable record to ids other than -1. Every other
	 * record qualifies only when its id is positive, so an id of 0 or any negative id fails.
	 */
	private boolean isSnapshotWorthy(ErrorRecord errorRecord) {
		if (errorRecord.getErrorType() == ErrorType.THROWABLE && !(errorRecord instanceof NonThrowableMarker)) {
			long errorId;
			// The cast expects every THROWABLE record that is not a NonThrowableMarker to be a
			// ThrowableCarrier; any other kind throws ClassCastException.
			ErrorContext errorContext = ((ThrowableCarrier) errorRecord).getErrorContext();
			if (this.snapshotSink.getContextErrorId(errorContext) != -1L) {
				ThrowableCarrier record = errorContext.getThrowableRecord();
				if (record != null) {
					errorId = this.snapshotSink.getThrowableErrorId(record);
					if (errorId != -1L) {
						return true;
					}
				}
			}
			return false;
		}
		return errorRecord.getId() > 0L;
	}

	/**
	 * Only a one-character string is changed here, by XORing its character with 0x4f; longer
	 * strings are passed to decode as they are.
	 */
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x4f;
		}
		return cs;
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(char[] cs) {
		// Works on the given array in place, XORing each character with a key chosen by its index
		// modulo 5.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 111;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 79;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
