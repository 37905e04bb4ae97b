/*
 * Checks that the event service holds published events until a flush and caps the pending list at
 * MAX_PENDING. Events past the cap are kept only as a count and the last summary for their type. A
 * batch whose send fails is kept and offered again on the next flush. The sender stub reports
 * success only while the shared flag is up, and it records every batch it accepts.
 */
package com.fenvetra.ee.agent.commonservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.LoggerAdapter;
import com.fenvetra.ee.util.javaspecific.JavaSpecificScheduler;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class AgentEventServiceTest {

    private static AgentEventData event(EventType type, String summary) {
        return new AgentEventData(1L, NotificationSeverity.INFO, type, null, summary);
    }

    @Test
    void batchesEventsCountsTheOverflowAndOffersAFailedBatchAgain() {
        final List<EventBatch> delivered = new ArrayList<EventBatch>();
        // A one-element array, so the anonymous sender reads the flag that the test flips.
        final boolean[] up = {false};
        AgentEventService service = new AgentEventService(new LoggerAdapter(Logger.getLogger("test")), 3600000,
                new JavaSpecificScheduler("events", 1), new SkewHandler() {
                    public SkewResult currentSkew() {
                        // A skew of 250 ms, which later shows up in the batch metadata as "-250".
                        return new SkewResult(true, false, 250L);
                    }
                });
        service.registerSender(new EventSender() {
            public boolean send(EventBatch batch) {
                if (up[0]) {
                    delivered.add(batch);
                }
                return up[0];
            }
        });
        // The first MAX_PENDING events are CUSTOM and fill the list; the two extra MEMORY events
        // overflow it.
        for (int i = 0; i < AgentEventService.MAX_PENDING + 2; i++) {
            service.publishEvent(event(i < AgentEventService.MAX_PENDING ? EventType.CUSTOM : EventType.MEMORY, "e" + i));
        }
        // The sender is down, so the flush fails, but the batch must still be there for the next
        // flush.
        assertFalse(service.flush());
        up[0] = true;
        assertTrue(service.flush());
        EventBatch batch = delivered.get(0);
        assertEquals(AgentEventService.MAX_PENDING, batch.getEvents().size());
        assertEquals("e0", batch.getEvents().get(0).getSummary());
        // The two overflowed events appear only as a count of 2 under MEMORY, along with the last
        // one's summary, e followed by MAX_PENDING + 1.
        assertEquals(Long.valueOf(2), batch.getCounts().get("MEMORY"));
        assertEquals("e" + (AgentEventService.MAX_PENDING + 1), batch.getSummaries().get("MEMORY"));
        assertEquals("-250", batch.getMetadata().get(AgentEventService.CLOCK_SKEW));

        // After disable, new events are dropped, and flush returns false without handing the
        // sender another batch.
        service.disable();
        service.publishEvent(event(EventType.CUSTOM, "ignored"));
        assertTrue(service.flush() == false && delivered.size() == 1);
    }
}
