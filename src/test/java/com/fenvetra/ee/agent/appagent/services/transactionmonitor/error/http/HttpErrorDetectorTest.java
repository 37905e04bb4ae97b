/*
 * Tests HTTP status error detection. One part covers the default range, whose lower bound follows
 * a static configured limit. The other covers named ranges, which share one error record. Because
 * the limit is static and shared, each test is followed by a reset to 400.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpErrorDetectorTest {

    @AfterEach
    void restoreDefaultLimit() {
        // Restores the static limit to 400 so later tests see the default range again.
        HttpErrorDetector.setConfiguredLimit(400);
    }

    @Test
    void defaultRangeReportsEachCodeOnItsOwnAndFollowsTheConfiguredLimit() {
        // 404 is at or above the limit of 400, so a detector is returned. 302 below that limit
        // gets null.
        HttpErrorDetector notFound = HttpErrorDetector.forStatusCode(404);
        assertNotNull(notFound);
        assertTrue(notFound.matches(404));
        // Default-range detectors carry no shared record, because each code is reported on its
        // own.
        assertNull(notFound.getErrorRecord(), "default codes are reported one by one");
        assertNull(HttpErrorDetector.forStatusCode(302));

        // With the limit at 500, 404 falls below the default range and the range's lower bound
        // becomes 500.
        HttpErrorDetector.setConfiguredLimit(500);
        assertNull(HttpErrorDetector.forStatusCode(404));
        assertEquals(500, HttpErrorDetector.getDefault().getLowerBound());

        // A limit of 0 turns the default range off entirely, so even 503 gets no detector.
        HttpErrorDetector.setConfiguredLimit(0);
        assertFalse(HttpErrorDetector.isDefaultActive());
        assertNull(HttpErrorDetector.forStatusCode(503));
    }

    @Test
    void configuredRangeSharesOneRecordAndDisabledRangeIsIgnored() {
        // A named range of 500 to 599. The final false leaves it counting errors.
        HttpErrorDetector server = new HttpErrorDetector("Server errors", 500, 599, false);
        HttpErrorRecord record = server.getErrorRecord();
        // Each call returns the same record instance, so all codes in the range report as one
        // error.
        assertSame(record, server.getErrorRecord());
        record.setStatusCode(503);
        assertEquals(503, record.getCode());
        assertTrue(record.getKey().contains("Server errors"));
        // Records built from the same detector are equal even when their detail text differs. A
        // different range gives an unequal record.
        assertEquals(record, new HttpErrorRecord(server, "other detail"), "same range, same error");
        assertNotEquals(record, new HttpErrorDetector("Client errors", 400, 499, false).getErrorRecord());

        // The final true marks the range as ignored. It still matches 404, but it does not count
        // and is not active.
        HttpErrorDetector disabled = new HttpErrorDetector("Not found", 404, 404, true);
        assertTrue(disabled.matches(404));
        assertTrue(disabled.isIgnoredStatus());
        assertFalse(disabled.isCountingEnabled());
        assertFalse(disabled.isActive());
    }
}
