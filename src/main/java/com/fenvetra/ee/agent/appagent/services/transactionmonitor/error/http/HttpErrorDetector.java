/*
 * Decides which HTTP status codes count as errors and under which name. Configured ranges are
 * built through the public constructor, and every code that matches one reports through a single
 * shared HttpErrorRecord. The default range depends on a static limit: forStatusCode hands out one
 * cached single-code detector per status, so each code is reported on its own. Changing the limit
 * empties that cache, and later lookups build their detectors against the new bounds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A range of HTTP status codes reported as errors. The controller's error configuration names ranges (a range
 * marked disabled keeps its codes from being reported); without one, the default range (from the configured
 * limit, 400 unless a setting changes it, up to 599) reports each code as an error of its own.
 */
public class HttpErrorDetector {

    private static final int DEFAULT_UPPER_BOUND = 599;
    /**
     * Shared by all threads; a value of 0 or less turns the default range off.
     */
    private static volatile int configuredLimit = 400;
    /**
     * Caches the default detectors by status code; it is emptied whenever the limit changes.
     */
    private static final ConcurrentHashMap<Integer, HttpErrorDetector> defaultDetectors =
            new ConcurrentHashMap<Integer, HttpErrorDetector>();

    private final String name;
    private final int lowerBound;
    private final int upperBound;
    private final boolean disabled;
    /**
     * True for ranges built through the public constructor. Default detectors set it to false,
     * which makes getErrorRecord return null.
     */
    private final boolean configured;
    private volatile HttpErrorRecord errorRecord;

    public HttpErrorDetector(String name, int lowerBound, int upperBound, boolean disabled) {
        this(name, lowerBound, upperBound, disabled, true);
    }

    private HttpErrorDetector(String name, int lowerBound, int upperBound, boolean disabled, boolean configured) {
        this.name = name;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.disabled = disabled;
        this.configured = configured;
    }

    /** The default range, from the configured limit up to 599. */
    public static HttpErrorDetector getDefault() {
        // A new detector is built on every call and never cached. With limit 400 it is named 400
        // and spans 400-599; with limit 0 it is marked disabled.
        return new HttpErrorDetector(String.valueOf(configuredLimit), configuredLimit, DEFAULT_UPPER_BOUND, !isDefaultActive(),
                false);
    }

    public static int getConfiguredLimit() {
        return configuredLimit;
    }

    /** The lowest status code the default range reports; 0 or less switches the default range off. */
    public static void setConfiguredLimit(int limit) {
        configuredLimit = limit;
        // Emptied so the cache holds nothing built under the old limit; lookups then rebuild
        // entries as they are needed.
        defaultDetectors.clear();
    }

    public static boolean isDefaultActive() {
        return configuredLimit > 0;
    }

    /** The default range's detector for one status code, or null when the default range does not report it. */
    public static HttpErrorDetector forStatusCode(int statusCode) {
        // e.g. with limit 400, code 404 passes while 302 and 600 return null; every code returns
        // null when the limit is 0 or less.
        if (!isDefaultActive() || statusCode < configuredLimit || statusCode > DEFAULT_UPPER_BOUND) {
            return null;
        }
        HttpErrorDetector detector = defaultDetectors.get(statusCode);
        if (detector == null) {
            // A single-code range named after the code, e.g. 503 gives the name 503 and bounds
            // 503-503.
            HttpErrorDetector created = new HttpErrorDetector(String.valueOf(statusCode), statusCode, statusCode, false, false);
            // If another thread stored a detector first, putIfAbsent returns that one and ours is
            // dropped, so each code maps to a single detector.
            detector = defaultDetectors.putIfAbsent(statusCode, created);
            if (detector == null) {
                detector = created;
            }
        }
        return detector;
    }

    public String getName() {
        return name;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public boolean matches(int statusCode) {
        // Both ends are inclusive: range 400-499 matches 400 and 499 but not 500.
        return statusCode >= lowerBound && statusCode <= upperBound;
    }

    public boolean isActive() {
        return !disabled;
    }

    /** A disabled range: its codes are not reported at all. */
    public boolean isIgnoredStatus() {
        return disabled;
    }

    /** Whether the codes of this range are counted per exit call. */
    public boolean isCountingEnabled() {
        return !disabled;
    }

    /**
     * The one error record all codes of a configured range report under; null for the default range, whose codes
     * are reported one by one.
     */
    public HttpErrorRecord getErrorRecord() {
        if (!configured) {
            return null;
        }
        // Created on the first call and then kept, so every code of a configured range reports
        // under the same record, named after the range.
        if (errorRecord == null) {
            errorRecord = new HttpErrorRecord(this, name);
        }
        return errorRecord;
    }

    @Override
    public String toString() {
        return name + '[' + lowerBound + '-' + upperBound + (disabled ? ", disabled]" : "]");
    }
}
