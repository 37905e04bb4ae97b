/*
 * Runs at a fixed rate set by start(intervalMinutes). Each run drains all queued batches from the
 * capture into a local list and publishes one warning MEMORY event per record through the event
 * service, carrying the record's properties and text, then logs the record. finish cancels the
 * schedule; isIdle tells whether a run is in progress.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.util.ArrayList;

/**
 * Reports the queued batches of growing collections (ObjectMemoryMonitor.drainBatches) at the capture's interval:
 * one warning memory event per collection, of the COLLECTIONS kind, with the record's properties.
 */
public class CollectionFlusher implements Task {

    private final Logger logger;
    private final ObjectMemoryMonitor capture;
    private volatile ScheduledTask handle;
    private volatile boolean running;

    public CollectionFlusher(Logger logger, ObjectMemoryMonitor capture) {
        this.logger = logger;
        this.capture = capture;
    }

    public void start(int intervalMinutes) {
        // Minutes become seconds as a long. E.g. 5 gives a 300 s initial delay and period, so the
        // first report comes one interval after start.
        handle = AgentConfiguration.getScheduler().scheduleAtFixedRate(this, intervalMinutes * 60L,
                intervalMinutes * 60L, AgentTimeUnit.SECONDS);
    }

    public void run() {
        running = true;
        try {
            // drainBatches fills this list; when nothing was queued, the loops publish nothing.
            ArrayList<ArrayList<CollectionRecord>> batches = new ArrayList<ArrayList<CollectionRecord>>();
            capture.drainBatches(batches);
            for (ArrayList<CollectionRecord> batch : batches) {
                for (CollectionRecord record : batch) {
                    // Each event is stamped when it is published, not when the collection was
                    // flagged; the first-seen time travels in the properties.
                    AgentEventData event = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.WARN,
                            EventType.MEMORY, record.toProperties(), record.toString());
                    // The subtype marks the event as collection data among the MEMORY events.
                    event.setSubType(ApplicationDiagnosticDataType.COLLECTIONS.name());
                    ObjectMonitorService.getEventService().publishEvent(event);
                    // logger.info(Object) logs the record's toString text.
                    logger.info(record);
                }
            }
        } finally {
            // Reset in finally so isIdle recovers even if publishing throws.
            running = false;
        }
    }

    public boolean isIdle() {
        return !running;
    }

    public void finish(String message) {
        if (handle != null) {
            handle.cancel(false);
        }
        // With a null message, only the schedule is cancelled.
        if (message != null) {
            logger.info(message);
        }
    }
}
