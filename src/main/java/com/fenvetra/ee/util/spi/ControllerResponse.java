/*
 * Holds the outcome of one controller request and sorts it: status 0 means no answer came, a
 * status outside 2xx means an error, and no answer or a gateway status means the request may be
 * retried.
 */
package com.fenvetra.ee.util.spi;

/**
 * What came back from one request to the controller: the HTTP status and body, or the exception that kept the
 * request from being answered.
 */
public class ControllerResponse {

    private final int status;
    private final String responseBody;
    private final Throwable exception;

    /**
     * @param status the HTTP status, 0 when no answer came
     */
    public ControllerResponse(int status, String responseBody, Throwable exception) {
        this.status = status;
        this.responseBody = responseBody;
        this.exception = exception;
    }

    /** @return whether no answer came: the request could not be sent or its answer not read */
    public boolean isFailed() {
        return status == 0;
    }

    /** @return whether the controller answered with a status other than success */
    public boolean isError() {
        // Example: 404 and 302 are errors, 204 is not, and 0 counts as a failure rather than an
        // error.
        return status != 0 && (status < 200 || status >= 300);
    }

    public boolean isEmpty() {
        // A body of only white space counts as empty.
        return responseBody == null || responseBody.trim().length() == 0;
    }

    /** @return whether the same request may succeed later: no answer came, or the controller was unavailable */
    public boolean isRetryable() {
        // Example: 503 is retryable, 500 is not.
        return isFailed() || status == 502 || status == 503 || status == 504;
    }

    public int getStatus() {
        return status;
    }

    public Throwable getException() {
        return exception;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /** @return what happened: the exception, or the status with the start of an error answer */
    public String getErrorMessage() {
        // Order matters: an exception wins over any status, and a failed response never shows a
        // body.
        if (exception != null) {
            return exception.toString();
        }
        if (isFailed()) {
            return "no response";
        }
        if (isError() && !isEmpty()) {
            String body = responseBody.trim();
            // The trimmed body is cut to 200 characters: a 350-character body shows its first 200
            // after "HTTP 500: ".
            return "HTTP " + status + ": " + (body.length() > 200 ? body.substring(0, 200) : body);
        }
        return "HTTP " + status;
    }

    @Override
    public String toString() {
        return getErrorMessage();
    }
}
