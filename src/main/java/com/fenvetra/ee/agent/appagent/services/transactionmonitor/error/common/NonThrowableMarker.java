/*
 * Gives errors without a throwable an identity from their cache key: getKey, equals and hashCode
 * all go through getCacheKey, and the marker returns itself as its signature. The display text,
 * description and message come from the pattern, and errorName is added in front of the display
 * name when it is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;

/**
 * An error that carries no throwable of its own (a logger message, a wrapped or derived error): it is its own
 * signature, the same error as any other with the same cache key.
 */
public abstract class NonThrowableMarker extends ErrorRecord implements ErrorSignature {

    protected String errorName;
    protected String pattern;
    protected String cacheKey;

    protected NonThrowableMarker(String pattern) {
        this.pattern = pattern;
    }

    /** The text that identifies the error. */
    public abstract String getCacheKey();

    @Override
    public String getKey() {
        return getCacheKey();
    }

    @Override
    public ErrorSignature getSignature() {
        return this;
    }

    @Override
    public String getDisplayName() {
        // For errorName E and pattern p this gives "E: p"; with no errorName it is just "p".
        return errorName != null ? errorName + ": " + pattern : pattern;
    }

    @Override
    public String getDescription() {
        return pattern;
    }

    @Override
    public String getMessage() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        // Both the exact class and the cache key must match, so two subclasses with the same key
        // remain different errors.
        return o instanceof NonThrowableMarker && o.getClass() == getClass()
                && getCacheKey().equals(((NonThrowableMarker) o).getCacheKey());
    }

    @Override
    public int hashCode() {
        // getCacheKey is called here and in equals without a null check, so it must not return
        // null.
        return getCacheKey().hashCode();
    }
}
