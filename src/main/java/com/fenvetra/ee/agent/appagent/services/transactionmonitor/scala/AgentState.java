/*
 * Keeps a per-thread nesting depth that rises at the start of each method it is bound on and falls
 * at its end. isSuppressed reports whether that depth is above zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Bound on the Akka system's own work (channel polling, system and response actors, its logging system): while a
 * thread is inside one of those methods it is suppressed, and the Akka entry and exit interceptors start or record
 * nothing there.
 */
public class AgentState extends AMethodInterceptor {
    /** The begin state of an interceptor call that was skipped. */
    public static final Object SKIPPED = new Object();
    /** The begin state of an interceptor call made while the thread was suppressed. */
    public static final Object SUPPRESSED_MARKER = new Object();

    /**
     * An int[1] mutated in place avoids boxing and a set() on every call, and each thread gets its
     * own array.
     */
    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    public static boolean isSuppressed() {
        return depth.get()[0] > 0;
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment env) {
        // Nested internal calls stack: begin, begin, end leaves the depth at 1, still suppressed.
        depth.get()[0]++;
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment env) {
        int[] d = depth.get();
        // An unmatched end leaves the depth at zero rather than negative.
        if (d[0] > 0) {
            d[0]--;
        }
    }

    @Override
    public String getName() {
        return AgentState.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "suppresses the Akka interceptors inside the Akka system's own work";
    }
}
