/*
 * Pairs one HTTP status code with a map of counters per exit call name. Equality and hash use the
 * code only, so a group built from the code alone can serve as the lookup key for the fully built
 * group in a set or map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.spi.Counter;

/** The counts of one HTTP status code per exit call name; equal to any group of the same code. */
public class HttpErrorGroup {

    private final int statusCode;
    private final ActiveRequestMap<String, Counter> exitCounts;

    /** A key for looking a code's group up. */
    public HttpErrorGroup(int statusCode) {
        // A lookup-only instance: exitCounts is null, so getExitCounts returns null and toString
        // prints it.
        this(statusCode, null, null);
    }

    public HttpErrorGroup(int statusCode, ActiveRequestMap<String, Counter> exitCounts, HttpStatusCounter settings) {
        this.statusCode = statusCode;
        this.exitCounts = exitCounts;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ActiveRequestMap<String, Counter> getExitCounts() {
        return exitCounts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HttpErrorGroup && ((HttpErrorGroup) o).statusCode == statusCode;
    }

    @Override
    public int hashCode() {
        // Uses the code itself as the hash, which agrees with equals comparing only the code.
        return statusCode;
    }

    @Override
    public String toString() {
        return statusCode + "=" + exitCounts;
    }
}
