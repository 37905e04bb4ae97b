/*
 * Fills a BootHotspotData record with a transaction's calls and turns that record into a
 * HotspotCallGraph. The record is a flat int array of triples (stored id, start time, end time),
 * and the data pointer marks how far it is filled. startTransaction resets the record and sets the
 * clock, and finishTransaction reads the call count and resets it again. In between,
 * buildCallGraph, getCpuTime and updateHotspotStats read the triples and resolve ids through
 * HotspotService's SnapshotIndex. Times are nanoseconds when CPU collection is on.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.LoggingFlagStore;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.spi.ThreadTimeProvider;
import org.apache.log4j.Logger;

/**
 * Collects the hotspot data of one transaction at a time on top of a {@link BootHotspotData}.
 */
public class HotspotCollector implements INonBootHotspotData
{
	private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));
	/**
	 * Shared by all collectors; it turns each resolved class and method pair into the ResolvedCall
	 * that is attached to the graph.
	 */
	private static final CallResolver callStackResolver = new CallResolver();
	/**
	 * Set from startTransaction's collectCpu argument and passed to the resolver. It is separate
	 * from hotspotData.collectCPU, which decides whether times are nanoseconds.
	 */
	private boolean collectCPUFlag;
	private boolean ignoreStackDepth;
	/**
	 * Refreshed at each startTransaction, so buildCallGraph checks a field rather than asking the
	 * logger for every call.
	 */
	private boolean traceEnabled = LOG.isTraceEnabled();
	private final BootHotspotData hotspotData;
	/**
	 * Static and fetched lazily by the first transaction that asks for it, then shared by all
	 * collectors.
	 */
	private static ThreadTimeProvider timeSource;

	public HotspotCollector(int maxStackSize)
	{
		// Sizes of Short.MAX_VALUE (32767) or more are rejected, so 32766 is the largest stack
		// size accepted.
		if (maxStackSize >= Short.MAX_VALUE) {
			throw new IllegalArgumentException(MESSAGES[7] + maxStackSize + MESSAGES[9] + Short.MAX_VALUE + MESSAGES[8]);
		}
		this.hotspotData = new BootHotspotData(this, maxStackSize);
	}

	public void startTransaction(long btId, String name, long txnStartTime, boolean tolerateCorruption, boolean collectCpu, boolean ignoreStackDepth, boolean useTimeSource)
	{
		// Clears data and flags left by an earlier transaction before the new flags are set, since
		// resetState also zeroes those flags.
		this.resetState();
		this.collectCPUFlag = collectCpu;
		this.ignoreStackDepth = ignoreStackDepth;
		// With the time source, the record switches to CPU collection and the start is read in
		// nanoseconds from the provider. If no provider could be obtained, the start falls back to
		// 0.
		if (useTimeSource) {
			if (HotspotCollector.timeSource == null) {
				HotspotCollector.initTimeSource();
			}
			this.hotspotData.setCollectCPU(true);
			this.hotspotData.txnStartTime = HotspotCollector.timeSource != null ? HotspotCollector.timeSource.nanoTime() : 0L;
			if (AgentFlags.flowFlag) {
				this.hotspotData.txnStartTime = txnStartTime;
			}
		} else {
			this.hotspotData.txnStartTime = txnStartTime;
		}
		// Starting the latest timestamp at the start time makes the duration logged in
		// buildCallGraph begin at zero.
		this.hotspotData.mostRecentTime = this.hotspotData.txnStartTime;
		this.hotspotData.setTxnName(name);
		this.hotspotData.setBTid(btId);
		this.hotspotData.setTolerateStackCorruption(tolerateCorruption);
		this.traceEnabled = LOG.isTraceEnabled();
	}

	private static void initTimeSource()
	{
		// A null provider leaves timeSource null, so the next transaction that uses the time
		// source asks LoggingFlagStore again.
		if (HotspotCollector.timeSource == null) {
			HotspotCollector.timeSource = LoggingFlagStore.getThreadTimeProvider();
		}
	}

	private void resetState()
	{
		this.hotspotData.resetData();
		this.collectCPUFlag = false;
		this.ignoreStackDepth = false;
	}

	public int finishTransaction()
	{
		// Read before resetState, which clears the data this count comes from.
		int callCount = this.hotspotData.getCallCount();
		// remember business transactions that produced too many calls
		if (callCount > 100000) {
			// HotspotService.trackId keeps the business transaction id in its tracked set and logs
			// it only the first time.
			TransactionMonitorService3.getTransactionMonitor().getSnapshotService().getHotspotService().trackId(this.hotspotData.getBtId(), this.hotspotData.getTxnName());
		}
		this.resetState();
		return callCount;
	}

	public boolean isInitialized()
	{
		return this.hotspotData.isInitialized();
	}

	public boolean isLastHotspotExit()
	{
		return this.hotspotData.isLastHotspotAnExitPoint();
	}

	public void recordExitIndex(TransactionRecord transactionRecord)
	{
		// Exit indices are only kept in wall-time mode; with CPU collection this call does
		// nothing.
		if (!this.hotspotData.collectCPU) {
			// dataPtr - 3 is the offset of the last triple, the call just recorded. With dataPtr 9
			// the offset is 6, the third call. The offset is narrowed to short.
			transactionRecord.setPriority((short)(this.hotspotData.dataPtr - 3));
			this.markExit();
		}
	}

	public void recordExitCall(SnapshotExitCall snapshotExitCall, SnapshotExitCall exitCall)
	{
		if (!this.hotspotData.collectCPU) {
			// The last triple's offset goes onto snapshotExitCall, while the time and error
			// details come from the separate exitCall.
			snapshotExitCall.addHotspotIndex((short)(this.hotspotData.dataPtr - 3), exitCall.getTimeTakenInMillis(), exitCall.getErrorDetails());
			this.markExit();
		}
	}

	public void recordExitCall(SnapshotExitCall exitCall)
	{
		if (!this.hotspotData.collectCPU) {
			exitCall.addHotspotIndex((short)(this.hotspotData.dataPtr - 3), exitCall.getTimeTakenInMillis(), exitCall.getErrorDetails());
			this.markExit();
		}
	}

	private void markExit()
	{
		this.hotspotData.markStackPointerAsExit();
	}

	public int getSize()
	{
		// Counts ints recorded, three per call, not the number of calls.
		return this.hotspotData.getDataPtr();
	}

	@Override
	public String toString()
	{
		return MESSAGES[0] + this.hotspotData.toString();
	}

	public HotspotCallGraph buildCallGraph(SnapshotIndex frameResolver, SnapshotExitCall[] exitCalls)
	{
		boolean flowFlag = AgentFlags.flowFlag;
		HotspotThreshold entry = null;
		// Each call takes three ints, so a data pointer of 12 gives 4 calls, and integer division
		// drops a trailing partial triple.
		int length = this.hotspotData.getDataPtr() / 3;
		int[] indexBuffer = new int[length];
		int[] startTimeBuffer = new int[length];
		int[] endTimeBuffer = new int[length];
		int[] runData = this.hotspotData.getRunData();
		int i = 0;
		int j = 0;

		// Unpacks the flat triples into three parallel arrays: id, start and end for each call.
		while (j < length) {
			indexBuffer[j] = runData[i++];
			startTimeBuffer[j] = runData[i++];
			endTimeBuffer[j] = runData[i++];
			if (this.hotspotData.collectCPU) { // values are in nanos, not ms
				// Integer division to milliseconds, so 5,400,000 ns becomes 5 ms.
				startTimeBuffer[j] /= 1000000;
				endTimeBuffer[j] /= 1000000;
			}
			++j;
			if (flowFlag)
				break;
		}

		HotspotCallGraph callGraph = new HotspotCallGraph(indexBuffer, startTimeBuffer, endTimeBuffer, length, exitCalls);
		int projectedRunIndex = 0;
		while (projectedRunIndex < length) {
			// Stored ids are negated before the frame lookup.
			int callIndex = -indexBuffer[projectedRunIndex];
			HotspotThreshold methodEntry = frameResolver.get(callIndex);

			// A resolved frame is added to the graph under its stored id. The first call becomes
			// the entry that is logged after the loop.
			if (methodEntry != null) {
				ResolvedCall resolvedCall = callStackResolver.resolve(methodEntry.className, methodEntry.methodName, (String)null, this.collectCPUFlag, this.ignoreStackDepth);
				callGraph.addTransformationIdInfo(indexBuffer[projectedRunIndex], methodEntry.className, methodEntry.methodName, resolvedCall);
				if (projectedRunIndex == 0) {
					entry = methodEntry;
					if (this.traceEnabled) {
						LOG.trace(MESSAGES[3] + methodEntry.className + "" + methodEntry.methodName);
					}
				}
				if (!flowFlag) {
					++projectedRunIndex;
					continue;
				}
			}
			// An id with no registered frame discards the whole graph: the warning dumps the
			// resolver and null is returned, which HotspotService.buildCallGraph passes on.
			LOG.warn(MESSAGES[4] + callIndex + MESSAGES[6] + indexBuffer[projectedRunIndex] + MESSAGES[2] + frameResolver.toString());
			return null;
		}

		if (this.traceEnabled & entry != null) {
			LOG.trace(MESSAGES[5] + entry.className + "" + entry.methodName);
		}

		if (LOG.isDebugEnabled()) {
			// Span from the start time to the latest timestamp, divided by 1,000,000 to get
			// milliseconds.
			int txnDuration = (int)((this.hotspotData.mostRecentTime - this.hotspotData.txnStartTime) / 1000000L);
			LOG.debug(MESSAGES[1] + Integer.toString(txnDuration));
		}

		if (AgentFlags.toggleFlowFlag) {
			AgentFlags.flowFlag = ! flowFlag;
		}

		return callGraph;
	}

	public boolean isValid()
	{
		// A corrupted record is rejected before anything else is checked.
		if (this.hotspotData.isCorrupted()) {
			LOG.warn(MESSAGES[12] + this.hotspotData.getTxnName() + MESSAGES[10] + this.hotspotData.getTxnStartTime());
			return false;
		}
		// A nonzero stack pointer means entered calls had no matching exits, so the record is
		// incomplete.
		if (this.hotspotData.getStackPtr() != 0) {
			LOG.warn(MESSAGES[11] + this.hotspotData.getTxnName() + MESSAGES[10] + this.hotspotData.getTxnStartTime());
			return false;
		} else {
			// A balanced but empty record is not valid either.
			return this.hotspotData.getDataPtr() > 0;
		}
	}

	/** The CPU time (ms) the recorded calls took, or -1 when the record holds wall times. */
	public int getCpuTime()
	{
		if (!this.hotspotData.collectCPU) {
			return -1;
		}
		int[] runData = this.hotspotData.getRunData();
		long end = 0L;
		// Takes the largest end value over complete triples, and the i + 2 bound skips a partial
		// one. With end values 3,000,000 and 7,500,000 ns the result is 7 ms.
		for (int i = 0; i + 2 < this.hotspotData.getDataPtr(); i += 3) {
			end = Math.max(end, runData[i + 2]);
		}
		return (int) (end / 1000000L);
	}

	public boolean isCorrupted()
	{
		return this.hotspotData.isCorrupted();
	}

	public int getCallCount()
	{
		return this.hotspotData.getCallCount();
	}

	public boolean isTracingEnabled()
	{
		return LOG.isTraceEnabled();
	}

	public void trace(Object message)
	{
		LOG.trace(message);
	}

	public void logError(Throwable e)
	{
		LOG.error(e.toString(), e);
	}

	public void info(Object message)
	{
		LOG.info(message);
	}

	public int getTrimThreshold()
	{
		return DiagnosticMode.trimThreshold;
	}

	public BootHotspotData getBootHotspotData()
	{
		return this.hotspotData;
	}

	public boolean isDebugEnabled()
	{
		return DiagnosticMode.isDebugEnabled();
	}

	/**
	 * Adds one hit to the registered frame of each call whose start and end are both positive, and
	 * only while HotspotService reports snapshots enabled. Ids without a frame are skipped.
	 */
	public void updateHotspotStats()
	{
		boolean flowFlag = AgentFlags.flowFlag;
		HotspotService hotspotService = TransactionMonitorService3.getTransactionMonitor().getSnapshotService().getHotspotService();
		if (hotspotService.isSnapshotEnabled()) {
			int[] runData = this.hotspotData.getRunData();
			int size = this.hotspotData.getDataPtr();
			int i = 0;

			while (i < size) {
				int id = runData[i];
				if (runData[i + 1] > 0 && runData[i + 2] > 0) {
					HotspotThreshold frame = hotspotService.lookupFrame(-id);
					if (frame != null) {
						frame.incrementCount(1);
					}
				}
				i += 3;
				if (flowFlag)
					break;
			}
		}
	}

	public boolean isCPUCollected()
	{
		// Reports false rather than failing when there is no record.
		return this.hotspotData != null ? this.hotspotData.collectCPU : false;
	}

	/**
	 * Prepares a literal for decodeString, applying an extra XOR only to single-character inputs.
	 */
	private static char[] decodeChars(String toDecode)
	{
		char[] encodedChars = toDecode.toCharArray();
		if (encodedChars.length == 1) {
			encodedChars[0] = (char) (encodedChars[0] ^ 0xd);
		}
		return encodedChars;
	}

	/**
	 * XORs each character in place with one of five key values chosen by its position modulo 5,
	 * then interns the result.
	 */
	private static String decodeString(final char[] encodedChars)
	{
		int i = 0;
		final char[] charArray = encodedChars;
		for (int length = encodedChars.length; i < length; ++i) {
			final char[] array = charArray;
			final int n = i;
			final char c = array[n];
			int n2;
			switch (i % 5) {
				case 0: {
					n2 = 24;
					break;
				}
				case 1: {
					n2 = 86;
					break;
				}
				case 2: {
					n2 = 34;
					break;
				}
				case 3: {
					n2 = 44;
					break;
				}
				default: {
					n2 = 13;
					break;
				}
			}
			array[n] = (char) (c ^ n2);
		}
		return new String(charArray).intern();
	}

	/**
	 * Log message parts referenced by index from the methods above, built at class initialization.
	 */
	private static final String[] MESSAGES = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
	};
}
