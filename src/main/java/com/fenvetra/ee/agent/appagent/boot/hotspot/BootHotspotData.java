/*
 * Holds one thread's hotspot call record in fixed-size arrays that the interceptor fills and the
 * collector reads. Records are found per thread: through a shared array indexed by thread id or,
 * for ids past the array's end, through a thread local. A record takes calls only after setBTid
 * marks it initialized. resetData returns it to the empty state between transactions without
 * clearing the arrays, because zeroed pointers leave the old contents unused. The trim threshold
 * is read from the collector when the record is built and again at each reset.
 */
package com.fenvetra.ee.agent.appagent.boot.hotspot;

import com.fenvetra.ee.agent.util.ThreadLocalHolder;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * One thread's hotspot record, written by the hotspot interceptor at each hotspot method's entry and exit: a stack
 * of the methods running (their record position, entry time and exit-point flag) and the run data, three ints per
 * recorded call (the negative hotspot index, entry and exit time relative to the transaction's start). Calls shorter
 * than the trim threshold give their place back unless a child or an exit call holds it. The collector of the
 * agent's side ({@link INonBootHotspotData}) owns it and turns it into a call graph.
 */
public class BootHotspotData {

    /** The coarse clock (milliseconds) the interceptor reads at each entry and exit. */
    public static volatile long currentTime = System.currentTimeMillis();
    /** Reads the current thread's CPU time (nanoseconds), when CPU time is collected instead of wall time. */
    public static volatile CpuTimeGetter threadCPUGetter = new CpuTimeGetter() {
        private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

        // ThreadMXBean gives -1 here when CPU time measurement is disabled in the JVM.
        public long getCPUTimeForCurrentThread() {
            return this.threads.getCurrentThreadCpuTime();
        }
    };

    /** Reads the CPU time of the current thread. */
    public interface CpuTimeGetter {
        long getCPUTimeForCurrentThread();
    }

    private static volatile BootHotspotData[] hotspotArray;
    private static volatile ThreadLocalHolder<BootHotspotData> hotspotThreadLocal;
    private static volatile boolean globalCollectCPU;

    /**
     * stack and isExitPoint hold the method that is currently running at position stackPtr - 1.
     */
    public final int[] stack;
    public final int[] startTime;
    public final boolean[] isExitPoint;
    /**
     * runData has the same length as the stack; at three ints per call it holds at most
     * maxStackSize / 3 calls, for example 100 calls for a size of 300.
     */
    public final int[] runData;
    public int stackPtr;
    public int dataPtr;
    public int callCount;
    public boolean corrupted;
    public boolean collectCPU;
    public boolean tolerateStackCorruption;
    public long txnStartTime;
    public long mostRecentTime;
    public int HOTSPOT_TRIM_THRESHOLD_MS;

    private final INonBootHotspotData nonBootHotspotData;
    private String txnName;
    private long btId;
    private boolean initialized;

    public BootHotspotData(INonBootHotspotData nonBootHotspotData, int maxStackSize) {
        this.nonBootHotspotData = nonBootHotspotData;
        this.stack = new int[maxStackSize];
        this.startTime = new int[maxStackSize];
        this.isExitPoint = new boolean[maxStackSize];
        this.runData = new int[maxStackSize];
        this.HOTSPOT_TRIM_THRESHOLD_MS = nonBootHotspotData.getTrimThreshold();
    }

    public static void setHotspotArray(BootHotspotData[] hotspots) {
        hotspotArray = hotspots;
    }

    public static void setHotspotThreadLocal(ThreadLocalHolder<BootHotspotData> threadLocal) {
        hotspotThreadLocal = threadLocal;
    }

    /** The record of the current thread: in the array under its id, else in the thread local; null if none. */
    public static BootHotspotData getCurrent() {
        long threadId = Thread.currentThread().getId();
        BootHotspotData[] hotspots = hotspotArray;
        // A thread id below the array's length always uses its slot, even an empty one, and the
        // thread local is not consulted; for example, with 1024 slots, thread id 2000 goes to the
        // thread local.
        if (hotspots != null && threadId < hotspots.length) {
            return hotspots[(int) threadId];
        }
        ThreadLocalHolder<BootHotspotData> threadLocal = hotspotThreadLocal;
        // Null when neither the array nor the thread local has been set.
        return threadLocal != null ? threadLocal.get() : null;
    }

    public static boolean isGlobalCollectCPU() {
        return globalCollectCPU;
    }

    /** Reports an error of the interceptor to the collector of the current thread's record. */
    public static void gotException(Throwable e, String where) {
        BootHotspotData data = getCurrent();
        if (data != null) {
            // The where text becomes the message of a wrapping exception that keeps e as its
            // cause; if the thread has no record, the error is dropped.
            data.nonBootHotspotData.logError(new IllegalStateException(where, e));
        }
    }

    public INonBootHotspotData getNonBootHotspotData() {
        return this.nonBootHotspotData;
    }

    public void resetData() {
        this.stackPtr = 0;
        this.dataPtr = 0;
        this.callCount = 0;
        this.corrupted = false;
        this.collectCPU = false;
        this.tolerateStackCorruption = false;
        this.txnStartTime = 0L;
        this.mostRecentTime = 0L;
        this.txnName = null;
        this.btId = 0L;
        // Cleared here, so the next transaction has to call setBTid again before calls are
        // recorded.
        this.initialized = false;
        this.HOTSPOT_TRIM_THRESHOLD_MS = this.nonBootHotspotData.getTrimThreshold();
    }

    public void setCollectCPU(boolean collectCPU) {
        this.collectCPU = collectCPU;
        // The static flag is shared by all records and holds the value from the most recent call
        // on any thread's record.
        globalCollectCPU = collectCPU;
    }

    public void setTxnName(String txnName) {
        this.txnName = txnName;
    }

    public String getTxnName() {
        return this.txnName;
    }

    /** Sets the business transaction's id; the record takes calls from then on. */
    public void setBTid(long btId) {
        this.btId = btId;
        this.initialized = true;
    }

    public long getBtId() {
        return this.btId;
    }

    public void setTolerateStackCorruption(boolean tolerateStackCorruption) {
        this.tolerateStackCorruption = tolerateStackCorruption;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public long getTxnStartTime() {
        return this.txnStartTime;
    }

    public int getCallCount() {
        return this.callCount;
    }

    public int getStackPtr() {
        return this.stackPtr;
    }

    /** How many ints of the run data are used: three per recorded call. */
    public int getDataPtr() {
        return this.dataPtr;
    }

    public int[] getRunData() {
        return this.runData;
    }

    public boolean isCorrupted() {
        return this.corrupted;
    }

    /** True when the method running last is an exit point, or when no hotspot method is running. */
    public boolean isLastHotspotAnExitPoint() {
        // stackPtr 0 is checked first, which also keeps the index from becoming -1.
        return this.stackPtr == 0 || this.isExitPoint[this.stackPtr - 1];
    }

    /** Marks the running method as holding an exit call, so that its call is kept however short it is. */
    public void markStackPointerAsExit() {
        // With no method running there is nothing to mark and the call does nothing; otherwise the
        // mark is written to both the stack entry and the flag array.
        if (this.stackPtr > 0) {
            this.stack[this.stackPtr - 1] |= 0xffff8000;
            this.isExitPoint[this.stackPtr - 1] = true;
        }
    }

    @Override
    public String toString() {
        return "txn=" + this.txnName + ", bt=" + this.btId + ", calls=" + this.callCount + ", stack=" + this.stackPtr
                + ", data=" + this.dataPtr + (this.corrupted ? ", corrupted" : "");
    }
}
