/*
 * Sample store and root description for one source of call stacks. The constructor splits a
 * "class#method" string into root class and method. From that, getRootNodeType tells the graph
 * builder whether to look for an interceptor frame or start at the outermost frame. Samples are
 * appended and read under the instance lock, and head and tail name the innermost frames of the
 * first and last sample. Timings stay at -1 until setTiming supplies them and return to -1 on
 * clear.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.util.spi.ThreadTimeReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the call stacks of a transaction are taken from, and the samples taken so far. An entry point's
 * collector roots the call graph at the method the agent's dispatcher was woven into (the frame calling the
 * dispatcher); the others root it at the thread's outermost frame. The thread times read when sampling starts are
 * kept with the samples.
 */
public class CallStackCollector implements ThreadTimeReceiver {

    /** Call stacks of a transaction that started at an instrumented entry point. */
    public static final CallStackCollector ENTRY =
            new CallStackCollector(BaseMethodInterceptorDelegatorBoot.class.getName() + "#onMethodBegin");
    /**
     * Roots graphs at the outermost frame; DEFAULT_COLLECTOR below is the same object, not a copy.
     */
    public static final CallStackCollector DEFAULT = new CallStackCollector(null);
    public static final CallStackCollector DEFAULT_COLLECTOR = DEFAULT;
    /** Call stacks of a stalled transaction, taken from outside its thread. */
    public static final CallStackCollector STALL = new CallStackCollector(null);
    /** Call stacks of a slow request, taken while it still runs. */
    public static final CallStackCollector SLOW_REQUEST_SOURCE = new CallStackCollector(null);

    private final String rootClassName;
    private final String rootMethodName;
    /**
     * The static collectors are single shared instances, so all their users append to this same
     * list.
     */
    private final List<CallStackSnapshot> samples = new ArrayList<CallStackSnapshot>();
    private long blockTime = -1L;
    private long waitTime = -1L;
    private long cpuTime = -1L;

    /** rootFrame: "class#method" of the frame the graph is rooted below, or null for the outermost frame. */
    public CallStackCollector(String rootFrame) {
        // hash must be above 0, so a root with an empty class part such as "#run", or one without
        // '#', leaves both names null and the collector counts as ROOT. For ENTRY, the split gives
        // the boot delegator's class name and onMethodBegin.
        int hash = rootFrame != null ? rootFrame.indexOf('#') : -1;
        this.rootClassName = hash > 0 ? rootFrame.substring(0, hash) : null;
        this.rootMethodName = hash > 0 ? rootFrame.substring(hash + 1) : null;
    }

    public RootNodeType getRootNodeType() {
        return rootClassName == null ? RootNodeType.ROOT : RootNodeType.INTERCEPTOR;
    }

    public String getRootClassName() {
        return rootClassName;
    }

    public String getRootMethodName() {
        return rootMethodName;
    }

    public synchronized void add(CallStackSnapshot sample) {
        samples.add(sample);
    }

    public synchronized void clear() {
        samples.clear();
        blockTime = waitTime = cpuTime = -1L;
    }

    /** The innermost frame of the first sample, "class.method", or null. */
    public synchronized String getHead() {
        return samples.isEmpty() ? null : describe(samples.get(0));
    }

    /** The innermost frame of the last sample, "class.method", or null. */
    public synchronized String getTail() {
        return samples.isEmpty() ? null : describe(samples.get(samples.size() - 1));
    }

    private static String describe(CallStackSnapshot sample) {
        StackTraceArray<StackTraceElement> frames = sample.getFrames();
        // A sample with no frames gives null, like an empty list does.
        if (frames.size() == 0) {
            return null;
        }
        StackTraceElement top = frames.get(frames.size() - 1);
        return top.getClassName() + '.' + top.getMethodName();
    }

    public void setTiming(long blockedTime, long waitedTime, long cpuTime) {
        this.blockTime = blockedTime;
        this.waitTime = waitedTime;
        this.cpuTime = cpuTime;
    }

    public String toString() {
        return rootClassName == null ? "root" : rootClassName + '#' + rootMethodName;
    }
}
