package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorTransformers;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.HotspotArrayRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

/**
 * Abstract hotspot interceptor helper class.
 */
public abstract class AHotspotInterceptor extends AbstractBciInterceptor implements
		DoNotObfuscate {

	private static final boolean isDevDebug = false;
	private static final Logger logger = Logger
			.getLogger(decodeString(decodeChars("")));

	/**
	 * Per-thread hotspot data, indexed by thread id. Threads with a larger id
	 * use the thread local holder instead.
	 */
	private static volatile BootHotspotData[] hotspots = new BootHotspotData[500];
	private static final ThreadLocalHolder<BootHotspotData> hotspotThreadLocal = new ThreadLocalHolder<BootHotspotData>();

	static {
		BootHotspotData.setHotspotArray(hotspots);
		HotspotArrayRegistry.getInstance().register(hotspots);
		BootHotspotData.setHotspotThreadLocal(hotspotThreadLocal);
	}

	/** Callback at the begin of the method */
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int hotspotIndex) {
		return null;
	}

	/**
	 * Callback at the end of the method
	 * 
	 * @param returnValue
	 * 
	 */
	@Override
	public void onMethodEndTracked(Object beginState,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException,
			Object returnValue, int hotspotIndex) {
	}

	/** Starts a new Transaction for the given Id. */
	public static void startTransaction(TransactionContext5 txnContext) {
		startTransaction(txnContext, false);
	}

	/**
	 * Initializes a new Transaction monitoring for current thread.
	 * 
	 * @param txnContext
	 *            - TransactionContext for current transaction
	 * @param collectCPU
	 *            - should thread CPU be collected
	 */
	public static void startTransaction(TransactionContext5 txnContext,
			boolean collectCPU) {
		boolean debug = AgentFlags.debugFlag;
		long txnId = txnContext.getBusinessTransaction().getId();
		HotspotService hs;
		hs = TransactionMonitorService3.getTransactionMonitor().getSnapshotService().getHotspotService();
		// Check if the currently started transaction is being tracked,
		// or if a snapshot was requested, or if tracing is active.
		if ((!hs.isIdTracked(txnId) && hs.isTracked(txnId))
				|| txnContext.isForcedSnapshot()
				|| DiagnosticMode.isTracingActive()) {

			TransactionContext2 tc = txnContext.getEntryPoint();
			boolean shouldCollectCallStack = CallStackHelper
					.isCallStackEnabled(tc);
			boolean isDetailedCallStackCollection = CallStackHelper
					.isCallStackDetailed(tc);
			boolean isCallStackRequestedOnDemand = txnContext
					.isCallStackRequested();

			startTransaction(txnId, txnContext.getTransactionName(),
					HotspotConfig.currentTimeMillis(), collectCPU,
					shouldCollectCallStack, isDetailedCallStackCollection,
					isCallStackRequestedOnDemand);
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[12] + txnId + MESSAGES[10]);
			}
			if (!debug) {
				return;
			}
		}

		if (logger.isDebugEnabled() && hs.isIdTracked(txnId)) {
			logger.debug(MESSAGES[9] + txnId + MESSAGES[11]);
			if (!debug) {
				return;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(MESSAGES[9] + txnId + MESSAGES[13]);
		}
	}

	public static boolean isDiagSessionActiveForBT(long validFrom) {
		boolean active = false;
		if (DiagnosticMode.isDiagnosticEnabled()) {
			active = TransactionMonitorService3.getTransactionMonitor()
					.getSnapshotService().isDiagnosticSessionActive(validFrom);
		}
		return active;
	}

	/** Returns the hotspot data of the current thread. */
	private static BootHotspotData getHotspotDataForCurrentThread() {
		BootHotspotData hs;
		long threadId = Thread.currentThread().getId();
		if (threadId < hotspots.length) {
			hs = hotspots[(int) threadId];
		} else {
			hs = hotspotThreadLocal.get();
		}
		return hs;
	}

	/**
	 * Set the hotspot data for this thread, either in the array directly or in the Thread Local holder.
	 * 
	 * @param hs
	 *            The thread's hotspot data
	 */
	private static void setHotspotDataForCurrentThread(BootHotspotData hs) {

		long threadId = Thread.currentThread().getId();
		if (threadId < hotspots.length) {
			if (hotspots[(int) threadId] != null && hs == null) {
				// update the stat for cleanup, if it is being removed.
				hotspots[(int) threadId]
						.getNonBootHotspotData().updateHotspotStats();
			}
			hotspots[(int) threadId] = hs;
			if (!AgentFlags.debugFlag) {
				return;
			}
		}
		BootHotspotData existingHs = hotspotThreadLocal
				.get();
		if (existingHs != null && hs == null) {
			existingHs.getNonBootHotspotData().updateHotspotStats();
		}
		hotspotThreadLocal.set(hs);
	}

	/**
	 * Initializes a new Transaction monitoring for current thread.
	 * 
	 * @param txnId
	 *            - Transaction id
	 * @param txnName
	 *            - Transaction name
	 * @param txnStartTime
	 *            - Transaction start time
	 */
	public static void startTransaction(long txnId, String txnName,
			long txnStartTime) {
		startTransaction(txnId, txnName, txnStartTime, false, false, false, false);
	}

	/**
	 * Initializes a new Transaction monitoring for current thread.
	 * 
	 * @param txnId
	 *            - Transaction id
	 * @param txnName
	 *            - Transaction name
	 * @param txnStartTime
	 *            - Transaction start time
	 * @param collectCPU
	 *            - should thread CPU be collected
	 * @param shouldCollectCallStack
	 *            - should call stack collection be enabled
	 * @param isCallStackCompleteCollection
	 *            - If true only complete call stack will be collected when
	 *            collection snapshots. Partial call stack will not be
	 *            collected
	 * @param isCallStackRequestedOnDemand
	 *            - true if call stack is requested on demand
	 */
	public static void startTransaction(long txnId, String txnName,
			long txnStartTime, boolean collectCPU,
			boolean shouldCollectCallStack,
			boolean isCallStackCompleteCollection,
			boolean isCallStackRequestedOnDemand) {
		BootHotspotData hs = getHotspotDataForCurrentThread();
		INonBootHotspotData hc = null;

		if (hs != null) {
			hc = hs.getNonBootHotspotData();
		}
		// First transaction started on this thread
		if (hc == null) {
			// allocate a newCollector
			hc = new HotspotCollector(SnapshotService.idleTimeout);
			setHotspotDataForCurrentThread(hc.getBootHotspotData());
			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder(MESSAGES[3]);
				sb.append(txnId).append(MESSAGES[4])
						.append(txnName)
						.append(MESSAGES[6])
						.append(SnapshotService.idleTimeout)
						.append(MESSAGES[5])
						.append(collectCPU)
						.append(MESSAGES[7])
						.append(isCallStackRequestedOnDemand);

				logger.debug(sb.toString());
			}
		}
		hc.startTransaction(txnId, txnName, txnStartTime, collectCPU,
				shouldCollectCallStack, isCallStackCompleteCollection,
				isCallStackRequestedOnDemand);
	}

	/**
	 * Get (and clear) the hotspot collector associated with the current
	 * thread.
	 */
	public static HotspotCollector getAndClearCurrentThreadData() {
		BootHotspotData hs = getHotspotDataForCurrentThread();
		HotspotCollector hc = (HotspotCollector) (hs != null ? hs.getNonBootHotspotData() : null);
		setHotspotDataForCurrentThread(null);
		return hc;
	}

	/**
	 * Reset (not clear) the hotspot collector for the current thread.
	 * 
	 * @return the collector's result, or -1 if the thread has no collector
	 */
	public static int resetCurrentThreadData() {
		BootHotspotData hs = getHotspotDataForCurrentThread();
		HotspotCollector hc = (HotspotCollector) (hs != null ? hs.getNonBootHotspotData() : null);
		if (hc != null) {
			return hc.finishTransaction();
		}
		return -1;
	}

	/**
	 * Set exit invocation values.
	 */
	public static void setHotspotIndex(TransactionRecord record) {
		if (!BootHotspotData.isGlobalCollectCPU()) {
			// set the exit call values on the hotspot collector, if the collector has been initialized.
			BootHotspotData hs = getHotspotDataForCurrentThread();
			HotspotCollector hc = (HotspotCollector) (hs != null ? hs
					.getNonBootHotspotData() : null);
			if (hc != null && hc.isInitialized()) {
				hc.recordExitIndex(record);
			}
		}
	}

	/**
	 * Set exit invocation values.
	 */
	public static void setHotspotIndex(SnapshotExitCall sdc, SnapshotExitCall oc) {
		if (!BootHotspotData.isGlobalCollectCPU()) {
			// set the exit call values on the hotspot collector, if the collector has been initialized.
			BootHotspotData hs = getHotspotDataForCurrentThread();
			HotspotCollector hc = (HotspotCollector) (hs != null ? hs
					.getNonBootHotspotData() : null);
			if (hc != null && hc.isInitialized()) {
				hc.recordExitCall(sdc, oc);
			}
		}
	}

    /**
     * Set the exit call properties for a custom activity call.
     * @param ec The exit call properties on which to set the timing.
     */
    public static void setHotspotIndexForCustomActivity(SnapshotExitCall ec) {
        if (!BootHotspotData.isGlobalCollectCPU()) {
            // set the exit call values on the hotspot collector, if the collector has been initialized.
            BootHotspotData hs = getHotspotDataForCurrentThread();
            HotspotCollector hc = (HotspotCollector) (hs != null ? hs.getNonBootHotspotData() : null);
            if (hc != null && hc.isInitialized()) {
                hc.recordExitCall(ec);
            }
        }
    }

	/** Callback to check if onMethodEnd method should be called */
	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return false;
	}

	/** Removes all ThreadLocal data associated with the current thread. */
	public static void removeThreadData(Thread t) {
		setHotspotDataForCurrentThread(null);
	}

	/** Removes thread Data for all threads */
	public static void resetAllThreadData() {
		try {
			hotspotThreadLocal.clearAll();
			HotspotArrayRegistry.getInstance().unregister(hotspots);
			hotspots = new BootHotspotData[5000];
			BootHotspotData.setHotspotArray(hotspots);
			HotspotArrayRegistry.getInstance().register(hotspots);
		} catch (Exception e) {
			logger.warn(MESSAGES[8], e);
		}
	}

	/**
	 * Checks whether the last recorded hotspot is an exit call.
	 * 
	 * @return true if the last recorded hotspot is an exit call, or if there
	 *         are no recorded calls. False otherwise.
	 */
	public static boolean isLastHotspotOnCurrentThreadAnExitPoint() {
		BootHotspotData hs = getHotspotDataForCurrentThread();
		HotspotCollector hc = (HotspotCollector) (hs != null ? hs.getNonBootHotspotData() : null);
		if (hc != null && hc.isInitialized()) {
			return hc.isLastHotspotExit();
		}

		// if hotspot data is not initialized, we will always consider that
		// there is no hotspot running. return true.
		return true;
	}


	/** Returns a priority useful for deciding which implementation is preferred */
	@Override
	public int getPriority() {
		return 2000;
	}

	/** Get the runtime transformer that will create this interceptor. */
	public InlineTransformer getInlineTransformer() {
		return InterceptorTransformers.createInlineTransformer(this);
	}

	/** Check whether a class transformation signature should exist for the current method. */
	public boolean shouldTransformationOccur(int threshold, int flags, long firstBound,
			long secondBound, String className, String methodName,
			String methodSignature) {
		boolean transform = true;
		HotspotService hs = TransactionMonitorService3.getTransactionMonitor()
				.getSnapshotService().getHotspotService();
		// lookup frame to see if it exists already, if not, create it.
		HotspotThreshold frame =  hs.lookupFrame(className, methodName);
		if (frame == null) {
			hs.registerFrame(threshold, className, methodName);
			frame = hs.lookupFrame(className,
					methodName);    
		}
		if (frame != null) {
			if (threshold < 0) {
				// use absolute value of the threshold
				threshold = -threshold;
			}   
			frame.setThreshold(threshold);
			transform = frame.shouldTransform(firstBound, secondBound);
			// if transformation should occur, check if we are at the limit, if we are, don't transform
			if (transform && !hs.checkSnapshotLimit()) {
				transform = false;
				logger.info(MESSAGES[1] + className
						+ MESSAGES[2] + methodName
						+ MESSAGES[0]);
			}
		}
		return transform;
	}
	
	public static boolean isGlobalCollectCPU() {
		return BootHotspotData.isGlobalCollectCPU();
	}
	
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
		decodeString(decodeChars("")) };

	private static char[] decodeChars(String src) {
		char[] dst = src.toCharArray();
		if (dst.length == 1)
			dst[0] ^= 0x66;
		return dst;
	}

	private static String decodeString(char[] chars) {
		for (int idx = 0, len = chars.length; idx < len; idx++)
			chars[idx] ^= (idx % 5 == 0) ? 0x27 : (idx % 5 == 1) ? 0x37 : (idx % 5 == 2) ? 0x24 : (idx % 5 == 3) ? 0x08 : 0x66;
		return new String(chars).intern();
	}
}
