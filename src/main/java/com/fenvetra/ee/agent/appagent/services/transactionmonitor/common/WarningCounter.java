/*
 * Gates the registration of named records against a limit using two maps. pendingRecords, keyed by
 * getKey, holds records awaiting the flush task; registeredRecords, keyed by getName, holds the
 * ids the controller returned. register answers from registeredRecords, refuses when the limit is
 * hit and otherwise queues. The flush task reaches the maps, batch and requests through the static
 * accessors and uses createRequest and isSuppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registration of named records (the node's service endpoints) with the controller, up to a limit. A record is
 * queued until the flush task ({@link WarningFlushTask}, each minute) posts the queued ones and keeps the ids the
 * controller gives; a record past the limit is refused, counted, and reported once as an event.
 */
public class WarningCounter {

    /** How often, in minutes, the limit event may be reported. */
    private static final int EVENT_INTERVAL_MINUTES = 5;

    final Logger logger = Logger.getLogger(WarningCounter.class);
    final TransactionMonitor agentContext;
    final ErrorRegistrationClient EMPTY;
    final Logger postOptions = logger;
    /**
     * The event interval in milliseconds: 5 minutes give 300000.
     */
    final int eventKey = EVENT_INTERVAL_MINUTES * 60000;
    /**
     * Set on each refusal, while count adds one per refusal.
     */
    volatile boolean eventPending;
    volatile int count;

    private final int limit;
    private volatile boolean limitReached;
    private final Map<String, DataRecord> pendingRecords = new ConcurrentHashMap<String, DataRecord>();
    private final Map<String, Object> registeredRecords = new ConcurrentHashMap<String, Object>();
    private final List<DataRecord> batch = new ArrayList<DataRecord>();
    private final ArrayList<ApplicationDiagnosticData> requests = new ArrayList<ApplicationDiagnosticData>();

    public WarningCounter(TransactionMonitor agentContext, int limit) {
        this.agentContext = agentContext;
        this.limit = limit;
        this.EMPTY = new ErrorRegistrationClient(agentContext.getConfigurationChannel());
        // Runs the flush task every 60 seconds, the first time 60 seconds after construction; the
        // counter is passed to it twice.
        AgentConfiguration.getScheduler().scheduleAtFixedRate(new WarningFlushTask(this, this), 60L, 60L, AgentTimeUnit.SECONDS);
    }

    /** Queues the record; its id when the controller already gave one (for its name), else null. */
    public Long register(DataRecord record) {
        Object id = registeredRecords.get(record.getName());
        if (id != null) {
            // An id stored as another type is converted through its string form, so the string
            // "17" gives 17L.
            return id instanceof Long ? (Long) id : Long.valueOf(String.valueOf(id));
        }
        // A key already pending does not count against the limit, so it is just replaced. Example
        // with limit 2: one pending and one registered record cause a new key to be refused, since
        // 1 + 1 >= 2.
        if (!pendingRecords.containsKey(record.getKey()) && pendingRecords.size() + registeredRecords.size() >= limit) {
            limitReached = true;
            eventPending = true;
            count++;
            return null;
        }
        // Each accepted record clears the flag, so isLimitReached reflects only the latest call.
        limitReached = false;
        pendingRecords.put(record.getKey(), record);
        return null;
    }

    public void unregister(DataRecord record) {
        // Removes from both maps, by key and by name, because the record may be queued or already
        // registered.
        pendingRecords.remove(record.getKey());
        registeredRecords.remove(record.getName());
    }

    /** Whether the last record was refused for the limit. */
    public boolean isLimitReached() {
        return limitReached;
    }

    EventType getEventType() {
        return EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED;
    }

    /** The controller's form of a record. */
    ApplicationDiagnosticData createRequest(ErrorRegistrationClient client, String name, ApplicationDiagnosticDataType type, String details,
                                            Map<String, String> source) {
        // The description is the details alone when the map is null or empty, else the details, a
        // space and the map's toString.
        String description = source == null || source.isEmpty() ? details : details + ' ' + source;
        return new ApplicationDiagnosticData(name, name, description, type, null, null);
    }

    /** Nothing is posted while the agent has no connection to the controller. */
    static boolean isSuppressed(WarningCounter counter) {
        return counter.agentContext.getConfigurationChannel() == null;
    }

    /**
     * These accessors hand out the live collections, not copies, so the flush task changes this
     * counter's state directly.
     */
    static Map<String, DataRecord> getPendingRecords(WarningCounter counter) {
        return counter.pendingRecords;
    }

    static List<DataRecord> getBatch(WarningCounter counter) {
        return counter.batch;
    }

    static ArrayList<ApplicationDiagnosticData> getRequests(WarningCounter counter) {
        return counter.requests;
    }

    static Map<String, Object> getRegisteredRecords(WarningCounter counter) {
        return counter.registeredRecords;
    }
}
