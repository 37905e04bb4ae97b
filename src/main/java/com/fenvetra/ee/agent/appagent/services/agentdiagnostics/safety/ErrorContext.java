/*
 * Each thread holds a one-element array, created with -1 on first use, so setSite writes in place
 * without allocating. getTypeSort and getCode read the same slot, so the code always equals the
 * site, and a thread that never called setSite reads -1 from both.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * The instrumented call the current thread is reporting an interceptor failure for: the site id of the woven
 * method, which SafetyGuard's reporters count failures by.
 */
public final class ErrorContext {

    private static final ThreadLocal<int[]> current = ThreadLocal.withInitial(() -> new int[]{-1});

    private ErrorContext() {
    }

    public static void setSite(int siteId) {
        current.get()[0] = siteId;
    }

    /** The site id of the failing call, or -1. */
    public static int getTypeSort() {
        return current.get()[0];
    }

    /** The error code reported with the failure: the site id, so that each site's failures count apart. */
    public static int getCode() {
        return current.get()[0];
    }
}
