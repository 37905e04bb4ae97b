/*
 * Keeps a table of sites indexed by site id, each holding a class name, a method name and an
 * interceptor array sorted by descending priority. bindSite and unbindInterceptor replace whole
 * Site objects under the class lock, while the hooks read the table without locking. onMethodBegin
 * returns a frame of per-interceptor states plus the array it used, and woven code must hand that
 * frame back to onMethodEnd for the same call. A per-thread flag turns both hooks into no-ops
 * while an interceptor runs on that thread.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.util.function.ObjIntConsumer;

/**
 * The dispatcher that woven code calls: onMethodBegin at the start of each instrumented method and onMethodEnd at
 * each of its exits, with the site id that the engine gave the method when it wove it. It runs the interceptors
 * bound to the site, begins in the order of their priority (highest first) and ends in the reverse order. It does
 * nothing while the agent is disabled, nothing for calls that the interceptors themselves make, and it catches every
 * error of an interceptor, which it hands to the error handler, so that the instrumented call goes on unchanged.
 * Loaded from the boot class path, so that JDK classes can be woven too.
 */
public class BaseMethodInterceptorDelegatorBoot {

    /**
     * Marks, in a frame, an interceptor whose begin threw, so that onMethodEnd skips its end.
     */
    private static final Object FAILED = new Object();

    private static volatile boolean agentDisabled;
    /**
     * Indexed by site id and grown on demand; it is volatile so that a table grown by bindSite is
     * seen by the lock-free readers.
     */
    private static volatile Site[] sites = new Site[256];
    private static volatile ObjIntConsumer<MethodExecutionEnvironment> errorHandler;

    private static final ThreadLocal<boolean[]> insideInterceptor = new ThreadLocal<boolean[]>() {
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };

    private static final class Site {
        final String className;
        final String methodName;
        final AMethodInterceptor[] interceptors;

        Site(String className, String methodName, AMethodInterceptor[] interceptors) {
            this.className = className;
            this.methodName = methodName;
            this.interceptors = interceptors;
        }
    }

    /** The global switch: while set, woven methods run as if they were not woven. */
    public static void setAgentDisabled(boolean disabled) {
        agentDisabled = disabled;
    }

    public static boolean isAgentDisabled() {
        return agentDisabled;
    }

    /** Receives each error that an interceptor throws, with the call it failed on and the site id. */
    public static void setErrorHandler(ObjIntConsumer<MethodExecutionEnvironment> handler) {
        errorHandler = handler;
    }

    /** Binds the interceptors of a site, replacing those it had; the array is sorted by priority here. */
    public static synchronized void bindSite(int siteId, String className, String methodName,
                                             AMethodInterceptor[] interceptors) {
        AMethodInterceptor[] sorted = interceptors.clone();
        // Descending priority: priorities 5, 1000 and 20 sort to 1000, 20, 5, and the clone leaves
        // the caller's array as it was.
        java.util.Arrays.sort(sorted, (a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
        Site[] table = sites;
        // siteId must not be negative. A table of 256 slots given id 300 grows to max(301, 512) =
        // 512, and doubling spares a copy on every later bind.
        if (siteId >= table.length) {
            table = java.util.Arrays.copyOf(table, Math.max(siteId + 1, table.length * 2));
        }
        table[siteId] = new Site(className, methodName, sorted);
        sites = table;
    }

    /** Takes one interceptor off a site; the others stay. */
    public static synchronized void unbindInterceptor(int siteId, AMethodInterceptor interceptor) {
        Site site = site(siteId);
        if (site == null) {
            return;
        }
        // Builds a new array instead of editing the old one, because frames already handed out
        // still hold the old array. Entries are compared by identity, so removing one of three
        // interceptors leaves a copy of length 2.
        AMethodInterceptor[] rest = new AMethodInterceptor[site.interceptors.length];
        int n = 0;
        for (AMethodInterceptor i : site.interceptors) {
            if (i != interceptor) {
                rest[n++] = i;
            }
        }
        sites[siteId] = new Site(site.className, site.methodName, java.util.Arrays.copyOf(rest, n));
    }

    public static AMethodInterceptor[] getInterceptors(int siteId) {
        Site site = site(siteId);
        // Returns a copy, so callers can't reorder the site's live array; an unknown or
        // out-of-range id gives an empty array.
        return site == null ? new AMethodInterceptor[0] : site.interceptors.clone();
    }

    private static Site site(int siteId) {
        Site[] table = sites;
        return siteId >= 0 && siteId < table.length ? table[siteId] : null;
    }

    /**
     * Called by woven code at the start of a method. Returns what onMethodEnd needs back: the interceptors that
     * began and their states, or null when nothing ran.
     */
    public static Object onMethodBegin(int siteId, Object invokedObject, Object[] paramValues) {
        if (agentDisabled) {
            return null;
        }
        Site site = site(siteId);
        if (site == null || site.interceptors.length == 0) {
            return null;
        }
        // This flag is set while any interceptor runs on this thread. Woven methods that the
        // interceptor calls therefore get null here, their end is skipped, and the hooks don't
        // recurse.
        boolean[] inside = insideInterceptor.get();
        if (inside[0]) {
            return null;
        }
        inside[0] = true;
        try {
            AMethodInterceptor[] interceptors = site.interceptors;
            // For n interceptors, slots 0..n-1 hold each one's begin state and slot n holds the
            // array itself; two interceptors give [stateA, stateB, interceptors]. Ending against
            // this snapshot keeps each begin paired with its end even if the site is rebound in
            // between.
            Object[] frame = new Object[interceptors.length + 1];
            frame[interceptors.length] = interceptors;
            for (int i = 0; i < interceptors.length; i++) {
                AMethodInterceptor interceptor = interceptors[i];
                try {
                    if (interceptor instanceof AFastMethodInterceptor) {
                        AFastMethodInterceptor fast = (AFastMethodInterceptor) interceptor;
                        // A fast interceptor's own return value, possibly null, is its state, and
                        // it still gets an end call if it asks for ends. The arguments reach it
                        // only when it asks for them.
                        frame[i] = fast.onMethodBegin(invokedObject, site.className, site.methodName,
                                fast.shouldPassParamsToOnMethodBegin() ? paramValues : null, siteId);
                    } else {
                        MethodExecutionEnvironment env =
                                new MethodExecutionEnvironment(invokedObject, site.className, site.methodName, paramValues);
                        interceptor.onMethodBegin(env);
                        // The environment itself is the state, so onMethodEnd fills the result
                        // into the same object the begin saw.
                        frame[i] = env;
                    }
                } catch (Throwable t) {
                    // Recorded before the handler runs, so a failed begin never gets a matching
                    // end, while later interceptors still begin.
                    frame[i] = FAILED;
                    failed(t, site, siteId, invokedObject, paramValues);
                }
            }
            return frame;
        } finally {
            inside[0] = false;
        }
    }

    /** Called by woven code at each exit of a method, normal or by an exception, with what onMethodBegin returned. */
    public static void onMethodEnd(Object beginFrame, int siteId, Object invokedObject, Object[] paramValues,
                                   Object returnValue, Throwable thrownException) {
        // A null frame means begin ran nothing. agentDisabled isn't checked here, so a call begun
        // while the agent was enabled is still ended after the switch flips.
        if (beginFrame == null) {
            return;
        }
        Site site = site(siteId);
        if (site == null) {
            return;
        }
        boolean[] inside = insideInterceptor.get();
        if (inside[0]) {
            return;
        }
        inside[0] = true;
        try {
            Object[] frame = (Object[]) beginFrame;
            AMethodInterceptor[] interceptors = (AMethodInterceptor[]) frame[frame.length - 1];
            for (int i = interceptors.length - 1; i >= 0; i--) {
                Object state = frame[i];
                if (state == FAILED) {
                    continue;
                }
                AMethodInterceptor interceptor = interceptors[i];
                try {
                    if (interceptor instanceof AFastMethodInterceptor) {
                        AFastMethodInterceptor fast = (AFastMethodInterceptor) interceptor;
                        if (fast.shouldCallOnMethodEnd()) {
                            // Parameters are passed under the same flag that governed begin, and
                            // the state is whatever that begin returned.
                            fast.onMethodEnd(state, invokedObject, site.className, site.methodName,
                                    fast.shouldPassParamsToOnMethodBegin() ? paramValues : null, thrownException,
                                    fast.shouldPassReturnValueToOnMethodEnd() ? returnValue : null, siteId);
                        }
                    } else {
                        MethodExecutionEnvironment env = (MethodExecutionEnvironment) state;
                        env.setReturnValue(returnValue);
                        env.setThrownException(thrownException);
                        interceptor.onMethodEnd(env);
                    }
                } catch (Throwable t) {
                    failed(t, site, siteId, invokedObject, paramValues);
                }
            }
        } finally {
            inside[0] = false;
        }
    }

    private static void failed(Throwable t, Site site, int siteId, Object invokedObject, Object[] paramValues) {
        // Read once into a local so that a concurrent setErrorHandler can't swap the handler
        // between the check and the call.
        ObjIntConsumer<MethodExecutionEnvironment> handler = errorHandler;
        if (handler == null) {
            return;
        }
        try {
            // A fresh environment carries the failure as its thrown exception; the environment the
            // interceptor was using is not passed.
            MethodExecutionEnvironment env =
                    new MethodExecutionEnvironment(invokedObject, site.className, site.methodName, paramValues);
            env.setThrownException(t);
            handler.accept(env, siteId);
        } catch (Throwable ignored) {
            // the handler must not break the instrumented call either
        }
    }
}
