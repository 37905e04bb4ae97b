/*
 * An error record for an HTTP status, tied to the detector that matched it. The cache key and name
 * come from the detector's name, while the status code and the detected flag can change after
 * construction. A configured range shares one record across all its codes, so getCode returns
 * whichever code was set last.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.NonThrowableMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/** An HTTP error status code returned by a request, reported under its range's name or under the code itself. */
public class HttpErrorRecord extends NonThrowableMarker {

    private final HttpErrorDetector detector;
    private volatile int statusCode;
    private volatile boolean detected = true;

    public HttpErrorRecord(HttpErrorDetector detector, String detail) {
        super(detail);
        this.detector = detector;
        this.errorName = detector.getName();
        // Starts at the range's lower bound, e.g. 404 for the default single-code detector of 404,
        // until setStatusCode replaces it.
        this.statusCode = detector.getLowerBound();
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Whether a configured or default range matched the code: only then does it count as an error. */
    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    @Override
    public boolean isReportedAsError() {
        return detected;
    }

    @Override
    public int getCode() {
        return statusCode;
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.HTTP_ERROR;
    }

    @Override
    public String getCacheKey() {
        if (cacheKey == null) {
            // e.g. a range named ClientErrors gives HTTP ClientErrors, and the default detector
            // for 503 gives HTTP 503.
            cacheKey = "HTTP " + detector.getName();
        }
        return cacheKey;
    }

    @Override
    public String getDisplayName() {
        return getCacheKey();
    }

    @Override
    public String getDescription() {
        return getCacheKey() + ": " + pattern;
    }
}
