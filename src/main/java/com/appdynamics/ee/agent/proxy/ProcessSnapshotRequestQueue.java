/*
 * Holds process snapshot requests in a static bounded queue and tracks which one is current.
 * enqueue adds a batch and raises pending. dequeue pops the next request into current, or clears
 * pending when none remain. CleanupTask, scheduled by scheduleCleanup, expires old entries.
 * dequeue, clearCurrent and the sweep all take the class lock, so current and pending change
 * together.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.util.concurrent.ArrayBlockingQueue;

public class ProcessSnapshotRequestQueue {

    private static final String STRING = decode(prepare(""));
    static final Logger logger = Logger.getLogger(decode(prepare("")));
    /**
     * Capacity is 100. ArrayBlockingQueue.add throws IllegalStateException when full, so a batch
     * that overflows stops at the failing element and pending is not raised.
     */
    private static ArrayBlockingQueue<ProcessSnapshotNodeRequest> queue =  new ArrayBlockingQueue<ProcessSnapshotNodeRequest>(100);
    private static volatile ProcessSnapshotNodeRequest current;
    /**
     * True after a non-empty enqueue and false once dequeue finds the queue empty. It is volatile,
     * so readers see it without locking.
     */
    public static volatile boolean pending = false;
    /**
     * Stays -1 until setTimeOffset is called.
     */
    private static long timeOffset = -1;
    /**
     * Ten minutes and two minutes, the same spans CleanupTask uses for queued and current
     * requests.
     */
    private static final long REQUEST_EXPIRY_MS = 600000;
    private static final long CURRENT_EXPIRY_MS = 120000;

    public static void scheduleCleanup() {
        // Each call schedules another task; its first run comes 60 seconds after the call, then
        // every 60 seconds.
        CleanupTask r = new CleanupTask(TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getSkewHandler());
        AgentConfiguration.getScheduler().scheduleAtFixedRate(r, 60, 60, AgentTimeUnit.SECONDS);
    }

    public static void enqueue(ProcessSnapshotNodeRequest[] requests) {
        boolean halted = AgentFlags.halted;
        // Null or empty input returns before pending is touched.
        if (requests == null || requests.length == 0)
            return;
        for (ProcessSnapshotNodeRequest r : requests) {
            queue.add(r);
            // halted, read once at entry, stops the loop after the first request is added.
            if (halted) {
                break;
            }
        }
        synchronized (ProcessSnapshotRequestQueue.class) {
            pending = true;
        }
    }

    public static ProcessSnapshotNodeRequest dequeue() {
        synchronized (ProcessSnapshotRequestQueue.class) {
            // poll returns null instead of waiting, so dequeue never blocks. On an empty queue,
            // current keeps its previous value.
            ProcessSnapshotNodeRequest dequed = queue.poll();
            if (dequed == null) {
                pending = false;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(STRING + dequed.getId());
                }
                current = dequed;
            }
            return dequed;
        }
    }

    /**
     * Adds up the time of every root of the call graph. An empty root list gives 0, and a halted
     * flag set at entry stops after the first root.
     */
    public static int sumRootTime(ProcessCallGraphData data) {
        boolean halted = AgentFlags.halted;
        int rootTimeMillis = 0;
        for (CallElement rootElem : data.getCallGraph().getRoots()) {
            rootTimeMillis += rootElem.getTimeSpentInMilliSec();
            if (halted) {
                break;
            }
        }
        return rootTimeMillis;
    }

    public static void setTimeOffset(long timeOffset) {
        ProcessSnapshotRequestQueue.timeOffset = timeOffset;
    }

    public static long getTimeOffset() {
        return timeOffset;
    }

    public static ProcessSnapshotNodeRequest getCurrent() {
        return current;
    }

    public static void clearCurrent() {
        synchronized (ProcessSnapshotRequestQueue.class) {
            current = null;
        }
    }

    static ProcessSnapshotNodeRequest peekCurrent() {
        return current;
    }

    /**
     * Takes no lock itself; CleanupTask calls it while holding the class lock.
     */
    static ProcessSnapshotNodeRequest setCurrent(ProcessSnapshotNodeRequest r) {
        current = r;
        return r;
    }

    static ArrayBlockingQueue getQueue() {
        return queue;
    }

    // First stage of unmasking an embedded string literal.
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // A one-character input is XORed here and again by decode's key for index 0.
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    // Second stage: reverses the XOR masking and interns the result.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
