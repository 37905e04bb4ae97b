/*
 * Represents a request that reached an error page. The URI is passed to the base, and the page
 * rule's name is used to build the cache key, the display name and the description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.NonThrowableMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/** A request that reached one of the application's error pages. */
public class HttpErrorMarker extends NonThrowableMarker {

    public HttpErrorMarker(RedirectPageRule page, String uri) {
        super(uri);
        this.errorName = page.getName();
    }

    @Override
    public ErrorType getErrorType() {
        return ErrorType.HTTP_ERROR;
    }

    @Override
    public String getCacheKey() {
        if (cacheKey == null) {
            // e.g. a page named NotFound gives Error page NotFound, so every URI of that page
            // shares one key.
            cacheKey = "Error page " + errorName;
        }
        return cacheKey;
    }

    @Override
    public String getDisplayName() {
        return getCacheKey();
    }

    @Override
    public String getDescription() {
        // Appends the pattern to the key, e.g. Error page NotFound: followed by the pattern.
        return getCacheKey() + ": " + pattern;
    }
}
