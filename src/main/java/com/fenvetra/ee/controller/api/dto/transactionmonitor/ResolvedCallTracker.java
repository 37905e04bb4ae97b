/*
 * Pools ResolvedCall objects up to 4096. It hands them out filled with one to four names and a
 * type, and takes them back on release unless track has marked them. The tracked set compares by
 * identity, so a call stays found even after set changes its contents, and a tracked call is never
 * recycled until reset clears both collections. All access to the pool and the tracked set locks
 * on the pool.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Makes resolved calls and takes them back for reuse, unless a call graph that is kept still refers to them.
 */
public final class ResolvedCallTracker {

    private static final int MAX_POOLED = 4096;
    private static final ArrayDeque<ResolvedCall> pool = new ArrayDeque<ResolvedCall>();
    private static final Set<ResolvedCall> tracked =
            Collections.newSetFromMap(new IdentityHashMap<ResolvedCall, Boolean>());

    private ResolvedCallTracker() {
    }

    public static ResolvedCall create(String name, CallType type) {
        return obtain().set(new String[]{name}, type);
    }

    public static ResolvedCall create(String name1, String name2, CallType type) {
        return obtain().set(new String[]{name1, name2}, type);
    }

    public static ResolvedCall create(String name1, String name2, String name3, CallType type) {
        return obtain().set(new String[]{name1, name2, name3}, type);
    }

    public static ResolvedCall create(String name1, String name2, String name3, String name4, CallType type) {
        return obtain().set(new String[]{name1, name2, name3, name4}, type);
    }

    /** Marks a call as referred to by a kept call graph: releasing it no longer recycles it. */
    public static void track(ResolvedCall call) {
        synchronized (pool) {
            tracked.add(call);
        }
    }

    public static void release(ResolvedCall call) {
        if (call == null) {
            return;
        }
        // After release, a call that was not tracked has null names and type and may be handed out
        // again, so the caller must drop its reference.
        synchronized (pool) {
            if (!tracked.contains(call) && pool.size() < MAX_POOLED) {
                // set(null, null) drops the names before pooling, so pooled calls hold no old
                // strings; create fills them again.
                pool.push(call.set(null, null));
            }
        }
    }

    /** Forgets the pooled and the tracked calls. */
    public static void reset() {
        synchronized (pool) {
            pool.clear();
            tracked.clear();
        }
    }

    /**
     * Allocation happens outside the lock, so an empty pool does not hold up other threads.
     */
    private static ResolvedCall obtain() {
        synchronized (pool) {
            ResolvedCall call = pool.poll();
            if (call != null) {
                return call;
            }
        }
        return new ResolvedCall();
    }
}
