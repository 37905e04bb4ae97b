/*
 * Exposes an existing error record again under an event id. The type, name, description, message
 * and flagged state are all read through from the wrapped record, and the id is copied at
 * construction. Only the cache key differs, because it is prefixed with the event id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/** Another error seen again under an event id (a transaction's error events keep it beside their own). */
public class WrappedErrorRecord extends NonThrowableMarker {

    private final ErrorRecord wrapped;
    private final String eventId;

    public WrappedErrorRecord(ErrorRecord wrapped, String eventId) {
        super(wrapped.getKey());
        this.wrapped = wrapped;
        this.eventId = eventId;
        // The id is copied once, so a later change to the wrapped record's id is not seen.
        setId(wrapped.getId());
    }

    @Override
    public ErrorType getErrorType() {
        return wrapped.getErrorType();
    }

    @Override
    public String getCacheKey() {
        if (cacheKey == null) {
            // e.g. event id ev7 and pattern com.x.Foo give ev7:com.x.Foo, so one error seen under
            // two events has two keys.
            cacheKey = eventId + ':' + pattern;
        }
        return cacheKey;
    }

    @Override
    public String getDisplayName() {
        return wrapped.getDisplayName();
    }

    @Override
    public String getDescription() {
        return wrapped.getDescription();
    }

    @Override
    public String getMessage() {
        return wrapped.getMessage();
    }

    @Override
    public boolean isFlagged() {
        return wrapped.isFlagged();
    }
}
