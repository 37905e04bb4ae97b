/*
 * Fills an outgoing request segment from its request monitor and decides whether the segment must
 * wait for error ids. A segment waits only when it has no deep-dive data and the request's user
 * experience is ERROR. Once its errors are known, captureSegment stores their positive ids on it,
 * and captureAsyncSegment does the same and also marks it async. Two helpers read an error id, one
 * from an error context and one from a throwable record.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableCarrier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What goes into an uploaded segment from its request, and whether it waits: a segment of a request that ended
 * in error, without deep-dive data, waits (SegmentCollector) until its errors have their ids, which it then
 * carries.
 */
public class SegmentFilter {

    public void populate(RequestSegmentData data, RequestMonitor monitor) {
        // Copies the request's identity, thread, start time and business data; the segment's other
        // fields are left as they are.
        data.setRequestGUID(monitor.getRequestGuid());
        data.setThreadID(monitor.getThreadId());
        data.setThreadName(monitor.getThreadName());
        data.setLocalStartTime(monitor.getStartTime());
        data.setBusinessData(NameValuePair.convertMap(monitor.getBusinessData()));
    }

    public boolean shouldDefer(RequestSegmentData data, RequestMonitor monitor, TransactionMonitor transactionMonitor) {
        return !data.isHasDeepDiveData() && monitor.getUserExperience() == RequestUserExperience.ERROR;
    }

    /** The segment carries the ids of its registered errors. */
    public void captureSegment(RequestSegmentData data, Collection<ErrorRecord> errors) {
        List<Long> ids = new ArrayList<Long>();
        for (ErrorRecord error : errors) {
            // Ids of zero or less mean the error has no registered id and are skipped, so errors
            // with ids 5, -1, 0 and 7 give [5, 7]; an empty collection gives an empty array, never
            // null.
            if (error.getId() > 0L) {
                ids.add(error.getId());
            }
        }
        long[] errorIds = new long[ids.size()];
        for (int i = 0; i < errorIds.length; i++) {
            errorIds[i] = ids.get(i);
        }
        data.setErrorIDs(errorIds);
    }

    /**
     * A segment that one of its errors marks asynchronous (an error that gets no id, {@link
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCollector#SUPPRESSED_ID}): it goes
     * up without waiting, with the ids its other errors have.
     */
    public void captureAsyncSegment(RequestSegmentData data, Collection<ErrorRecord> errors) {
        captureSegment(data, errors);
        data.setAsync(true);
    }

    public long getContextErrorId(ErrorContext context) {
        ThrowableCarrier record = context != null ? context.getThrowableRecord() : null;
        // Returns -1 when there is no context or the context has no throwable record.
        return record != null ? record.getId() : -1L;
    }

    public long getThrowableErrorId(ThrowableCarrier record) {
        // The record must be non-null, since nothing here checks for null.
        return record.getId();
    }
}
