/*
 * SlowTransactionChecker is a periodic Task that scans the shared map of in-flight requests and
 * measures how long each one has run. It asks the transaction monitor's threshold evaluator
 * whether a request is slow, and for a qualifying request it claims a slot from the slow
 * RequestCounter and attaches a call-stack snapshot. The checker shares activeRequests with the
 * code that registers requests, and it shares the counter with other snapshot sources. Once the
 * counter reports full, run returns before scanning. When JMX batching is on, run also accumulates
 * timing counters, logs a summary about every five minutes, and then resets them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSnapshotRecorder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

/**
 * Each run call makes one scan pass over the active requests.
 */
public class SlowTransactionChecker implements Task {
	private static Logger log;

    private static final int BATCH_LIMIT = 200;
    /**
     * Added to the business transaction's slow threshold in isSlow, which closes the window in
     * which a request counts as slow. For example, a threshold of 2000 ms gives a window that ends
     * just before 3000 ms.
     */
    private static final int SLOW_MARGIN_MS = 1000;

	/**
	 * Set from policy.isFull() at the start of each run and again after a snapshot is attached.
	 * The scan loop checks it to end the pass early.
	 */
	private boolean stopped;
    /**
     * Gates snapshots for each business transaction through isAvailable, tryAcquire and isFull. It
     * comes from the static slow instance, not from a constructor argument.
     */
    private RequestCounter policy;
    private final SnapshotManager snapshotManager;

    /**
     * Values carry the request's start time, the elapsed time already recorded, and the call
     * context that is passed on to HTTP recording.
     */
    private ActiveRequestMap<TransactionContext5, ThreadTimingRecord> activeRequests;
	private IConfigurationChannel configChannel;

	public SlowTransactionChecker(ActiveRequestMap<TransactionContext5, ThreadTimingRecord> activeRequests, IConfigurationChannel configChannel, SnapshotManager snapshotManager)
	{
		boolean checkerFlag = AgentFlags.checkerFlag;
		this.activeRequests = activeRequests;
		this.configChannel = configChannel;
        policy = RequestCounter.getSlow();
        this.snapshotManager = snapshotManager;
		if (AgentFlags.toggle)
		{
			AgentFlags.checkerFlag = !checkerFlag;
		}
    }

	/**
	 * Log text fragments that run and recordSnapshot concatenate with counters, names and reasons,
	 * picked by index.
	 */
	private static final String[] messages =
	{
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
	};

	/**
	 * Runs after the messages initializer because static initializers run in textual order.
	 */
	static
	{
		log = Logger.getLogger(xorDecode(xorEncode("")));
	}
	
	/***** Debug counters start *****/
	
	private long checkCount = 0;
	
	/**
	 * Sum over runs of the time spent in each run; it is reset after every report.
	 */
	private long totalElapsedMs = 0;
	
	/**
	 * Incremented for each key the iterator yields, including keys that are later skipped.
	 */
	private long requestsScanned = 0;
	
	private long runStartTime = 0;
	
	/**
	 * Starts at construction time, so the first report comes about five minutes after the checker
	 * is created.
	 */
	private long lastReportTime = Clock.now();
	
	private long snapshotsTaken = 0;
	
	/***** Debug counters end *****/

	public void run()
	{
		// checkCount and runStartTime are updated before the agent-enabled check, so a run that
		// returns at the check still counts as a check but adds no elapsed time.
		if (JmxServiceConfig.batchingEnabled)
		{
			//start different timers
			runStartTime = Clock.now();
			
			//increase check count
			checkCount++;
		}
		
		// Returns from run entirely, which also skips the timing and report block below.
		if (!configChannel.isInitializedAndAgentEnabled())
		{
			return;
		}

        try
        {
            // When the counter is already full, nothing is scanned in this run.
            stopped = policy.isFull();

            if (stopped)
            {
                return ;
            }

            checkActiveRequests();
        }
        catch (Throwable e)
        {
            // Throwable is caught so that one failed pass neither escapes the Task nor skips the
            // statistics block that follows.
            log.warn(messages[6], e);
        }

		if (JmxServiceConfig.batchingEnabled)
		{
			//calculate time spent for batch
			totalElapsedMs += Clock.now() - runStartTime;
			
			//should log report?
			if (Clock.now() - lastReportTime > 300000)
			{
				lastReportTime = Clock.now();
				
				log.info(
						messages[7] + 
						checkCount + 
						messages[2] +
						totalElapsedMs +
						messages[5] +
						requestsScanned +
						messages[4] +
						(totalElapsedMs * 1.0) / checkCount + 
						messages[8] +
						(requestsScanned > 0 ? ((totalElapsedMs * 1.0) / requestsScanned) : 0.0) +
						messages[3] +
						snapshotsTaken);
				
				//reset counters
				checkCount = 0;
				// Counters are cleared after lastReportTime moves forward, so each report covers
				// only the interval since the previous one.
				totalElapsedMs = 0;
				requestsScanned = 0;
				snapshotsTaken = 0;
			}
		}
	}
	
	/**
	 * Applies the skip filters in order: registration, hotspot tracking, existing snapshot,
	 * retention policy, counter availability, timing record and elapsed time. It then evaluates
	 * the threshold. Every path that reaches recordSnapshot then returns or breaks, so each call
	 * records at most one request.
	 */
	private void checkActiveRequests()
	{
		final boolean checkerFlag = AgentFlags.checkerFlag;

		//no pending requests, don't waste more time
		if (activeRequests.isEmpty())
		{
			return;
		}
		
		final boolean isDebugEnabled = log.isDebugEnabled();
		// Read once, so every request in the pass is measured against the same instant.
		final long curTime = Clock.now();
        final HotspotService hotspotService = this.snapshotManager.getHotspotService();
		
		JavaSpecificIterator activeRequestsIter = activeRequests.keyIterator();
		while (activeRequestsIter.hasNext())
		{
			// The iterator is untyped, so each key is cast back to the map's key type.
			TransactionContext5 txContext = (TransactionContext5) activeRequestsIter.next();

			if (JmxServiceConfig.batchingEnabled)
			{
				requestsScanned++;
			}
			
			if (stopped && !checkerFlag)
			{
				break;
			}

            final BusinessTransaction2 businessTransaction = txContext.getBusinessTransaction();
            // Without a registered business transaction there is no id to match against thresholds
            // or the counter.
            if (null == businessTransaction || !businessTransaction.isRegistered())
			{
				if (checkerFlag)
				{
					break;
				}
				continue;
			}

            // Business transactions that the hotspot service already tracks are left to it.
            if (hotspotService.isTracked(businessTransaction.getId()) && !checkerFlag)
            {
                continue;
            }
			
			//already has snapshot, skip
			if (txContext.hasSnapshot() && !checkerFlag)
			{
				continue;
			}

			// a retained call stack skips the per-BT limit check
			boolean skipLimitCheck = false;
			// A request that is already collecting a call stack goes ahead only if the retention
			// policy retains it; otherwise it is skipped.
			if (txContext.hasCallStack())
			{
				if (TransactionMonitorService3.getTransactionMonitor().getRetentionPolicy().shouldRetain(txContext))
				{
					skipLimitCheck = true;
				}
				else if (!checkerFlag)
				{
					continue;
				}
			}
			
			if (!skipLimitCheck && policy.isAvailable(businessTransaction.getId()) && !checkerFlag)
			{
				//already reached max snapshots for BT
				continue;
			}
			
			// The value is looked up per key; a missing record skips the request.
			ThreadTimingRecord timingRecord = activeRequests.get(txContext);
			if (null == timingRecord && !checkerFlag)
			{
				continue;
			}
			
			// Run time not yet counted equals now minus start minus recorded elapsed. For example,
			// start 1000, recorded 200 and now 4000 give 2800 ms. A result of zero or less skips
			// the request.
			final int curElapsedMs = (int) (curTime - timingRecord.getStartTime() - timingRecord.getElapsedTime());
			if (curElapsedMs <= 0 && !checkerFlag)
			{
				continue;
			}
			
			//check if slow enough to snapshot
			ThresholdResult result = TransactionMonitorService3.getTransactionMonitor().getThresholdEvaluator().compare(businessTransaction, curElapsedMs);

            if (isSlow(result, curElapsedMs, businessTransaction)) {
                // The request is flagged slow before recordSnapshot, whether or not a snapshot is
                // obtained.
                txContext.setSlow(true);
                recordSnapshot(isDebugEnabled, txContext, timingRecord.getCallContext(), businessTransaction, curElapsedMs, result.getMessage());
                
                // snapshotsTaken only counts passes where batching is on and a snapshot was
                // actually attached.
                if (!JmxServiceConfig.batchingEnabled || !txContext.hasSnapshot())
                {
                    return;
                }

                //increase snapshot counter
                snapshotsTaken++;

                if (!checkerFlag)
                {
                    return;
                }
            }

			if (checkerFlag)
			{
				break;
			}
		}
	}

    /**
     * True only for a SLOW or EXTREMELY_SLOW result while the time stays below the slow threshold
     * plus SLOW_MARGIN_MS. With a threshold of 2000, 2500 gives true and 3000 gives false, so a
     * request first seen after the window has passed is not snapshotted.
     */
    public static boolean isSlow(ThresholdResult result, int currentRequestTime, BusinessTransaction2 bt) {
        if (result.getResult() == ThresholdCompareResult.Result.SLOW ||
                result.getResult() == ThresholdCompareResult.Result.EXTREMELY_SLOW) {
            if (currentRequestTime < (TransactionMonitorService3.getTransactionMonitor().getThresholdEvaluator().getThresholds(bt).getSlowThreshold() + SLOW_MARGIN_MS)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Sets the reason, claims a counter slot for the business transaction, and then asks the
     * monitor to attach a call stack. If a snapshot results, it refreshes stopped, marks the
     * snapshot slow with the run time, and optionally adds HTTP data. When no snapshot results,
     * the reason set at the start is cleared at the end.
     */
    private void recordSnapshot(boolean isDebugEnabled, TransactionContext5 txContext, TransactionContext4 txContext2,
                                BusinessTransaction2 businessTransaction, int currentRequestTime, String snapshotReason) {

        txContext.setSnapshotReason(snapshotReason);

        // If the counter refuses the slot, the method returns and the reason set above stays on
        // the context.
        if (!policy.tryAcquire(businessTransaction.getId())) {
            return;
        }

        TransactionMonitorService3.getTransactionMonitor().attachCallStack(txContext, CallStackCollector.SLOW_REQUEST_SOURCE);

        if (txContext.hasSnapshot()) {

            // This acquisition may have filled the counter; if so, the next run returns before
            // scanning.
            stopped = policy.isFull();

            if (isDebugEnabled) {
                log.debug(messages[1] + businessTransaction.getName() + messages[0] +
                        snapshotReason);
            }

            Snapshot snapshot = txContext.getSnapshot();
            snapshot.setMarkedSlow(true);
            // The execution time recorded is the elapsed value computed in checkActiveRequests,
            // not the total since start.
            snapshot.setExecutionTime(currentRequestTime);

            //add HTTP data to the snapshot
            if(TransactionMonitorService3.getTransactionMonitor().isHttpDataCollectionEnabled()) {
            	// txContext2 is the call context taken from the request's timing record.
            	HttpSnapshotRecorder.record(txContext, txContext2);
            }
            
            if (!AgentFlags.checkerFlag) {
                return;
            }
        }

        //no snapshot was taken, clear the reason
        txContext.setSnapshotReason((String) null);
    }

    // decodes the obfuscated string constants
    private static String xorDecode(char[] arr) {
        // Changes the given array in place: each char is XORed with one of five keys chosen by its
        // index modulo 5. The resulting string is interned.
        int len = arr.length;
        char[] out = arr;
        for (int i = 0; i < len; i++) {
            char c = out[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 61;
                    break;
            }
            out[i] = (char) (c ^ key);
        }
        return new String(out).intern();
    }

    /**
     * The chars come from toCharArray. Only a one-character input has its char XORed with 0x3d;
     * inputs of any other length come back unchanged.
     */
    private static char[] xorEncode(String s) {
        char[] arr = s.toCharArray();
        if (arr.length == 1) {
            arr[0] = (char) (arr[0] ^ 0x3d);
        }
        return arr;
    }
}
