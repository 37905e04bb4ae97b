/*
 * Acts as the MetricSink end of the metric pipeline. The aggregator calls initialize once with its
 * limits, and calls publish at every interval close, which only queues the interval. A poll
 * scheduled by start() drains the queue one snapshot per tick. Subclasses supply the requests, the
 * poll interval and the callbacks for registration, sending and failure. Metric ids and refused
 * names are remembered for the generator's lifetime, so a name is registered only until it
 * receives an id or is refused.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.Aggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSnapshot;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uploads the agent's metrics to the controller. The intervals the aggregator publishes wait in a queue (at most
 * maxSamples; the oldest goes first); on each poll the oldest is sent: metrics the controller does not know yet
 * are registered first (it answers their ids and the names it refuses), then the values are sent by id, as
 * "value,count,min,max,sum". An interval that could not be sent is tried again, at most maxRetries times.
 */
public abstract class AbstractMetricGenerator {

    protected final AgentLogger logger;
    /** The controller's port. */
    protected final int threadId;
    /** The controller's host. */
    protected final String guid;
    protected final CommonServices commonServices;
    /**
     * A FIFO of intervals waiting to be sent. Every access holds its monitor, because the
     * aggregator's timer adds entries while the poller reads and removes them.
     */
    private final LinkedList<MetricSnapshot> pending = new LinkedList<MetricSnapshot>();
    /**
     * Maps a metric name to the id the controller gave it. Only names present here have their
     * values uploaded.
     */
    private final Map<String, Long> metricIds = new ConcurrentHashMap<String, Long>();
    /**
     * Names the controller refused. They are never registered again and never uploaded.
     */
    private final Set<String> refusedNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Defaults until initialize runs: a 60,000 ms interval, up to 60 queued intervals and 3 tries.
     * The field is volatile because initialize and the poller run on different threads.
     */
    private volatile MetricsData metricsData = new MetricsData(60000, 60, 3);
    /**
     * The handle of the scheduled poll. It is null while stopped and is guarded by this object's
     * lock in start and stop.
     */
    private ScheduledTask poller;
    private final MetricSink uploader = new MetricSink() {
        public void initialize(MetricsData data) {
            // The aggregator's constructor calls this, which replaces the defaults with the
            // aggregator's own limits.
            metricsData = data;
        }

        public void publish(List<AggregatedMetric> metrics, Aggregator aggregation) {
            // The closed interval is read back from the aggregator through getSnapshot; the
            // metrics list is not used.
            MetricSnapshot snapshot = aggregation.getSnapshot();
            if (snapshot == null) {
                return;
            }
            synchronized (pending) {
                pending.add(snapshot);
                // Evicts the oldest entries until the queue fits within maxSamples, and tells the
                // subclass about each one lost. Example: with maxSamples 60 and 60 already
                // waiting, the 61st add drops the first.
                while (pending.size() > metricsData.getMaxSamples()) {
                    notifySendFailure(pending.removeFirst());
                }
            }
        }

        public boolean isEnabled() {
            // The aggregator will only publish while the subclass's reporting switch is on.
            return isReportingEnabled();
        }
    };

    protected AbstractMetricGenerator(AgentLogger logger, int threadId, String guid, CommonServices commonServices) {
        this.logger = logger;
        this.threadId = threadId;
        this.guid = guid;
        this.commonServices = commonServices;
    }

    /** @return where the aggregator hands the values of each interval */
    public MetricSink getMetricUploader() {
        return uploader;
    }

    /** Starts sending the waiting intervals, once per poll interval. */
    public synchronized void start() {
        EnvironmentInfo scheduler = AgentConfiguration.getScheduler();
        // Schedules only once: a second start while running does nothing. With no scheduler
        // nothing runs, and a later start may try again.
        if (poller == null && scheduler != null) {
            // getPollIntervalMs serves as both the initial delay and the period.
            poller = scheduler.schedule(new Task() {
                public void run() {
                    poll();
                }
            }, getPollIntervalMs(), getPollIntervalMs(), AgentTimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        // Clearing the handle lets a later start schedule again.
        if (poller != null) {
            poller.cancel(false);
            poller = null;
        }
    }

    /** Sends the oldest waiting interval. */
    void poll() {
        // While reporting is off, queued intervals stay as they are; publish still adds to the
        // queue and evicts from it.
        if (!isReportingEnabled()) {
            return;
        }
        MetricSnapshot snapshot;
        // Only the peek holds the lock. Sending runs outside it, so publish is never blocked by a
        // slow controller call.
        synchronized (pending) {
            snapshot = pending.peekFirst();
        }
        // A failed send drops the snapshot when shouldRetry is false, or when nextAttempt reaches
        // maxRetries. nextAttempt is evaluated only if shouldRetry returned true. Example: with
        // maxRetries 3, a snapshot whose nextAttempt returns 3 is dropped. Otherwise the snapshot
        // stays at the head and is tried on the next poll.
        if (snapshot != null && !send(snapshot) && (!shouldRetry() || snapshot.nextAttempt() >= metricsData.getMaxRetries())) {
            synchronized (pending) {
                pending.remove(snapshot);
            }
        }
    }

    /** @return whether the interval was sent and left the queue */
    boolean send(MetricSnapshot snapshot) {
        List<MetricSpec> unregistered = new ArrayList<MetricSpec>();
        for (MetricSpec spec : snapshot.getValues().keySet()) {
            // Only names with neither an id nor a refusal are offered for registration.
            if (!metricIds.containsKey(spec.getName()) && !refusedNames.contains(spec.getName())) {
                unregistered.add(spec);
            }
        }
        // If registration fails, nothing is uploaded and the interval stays queued for poll to
        // decide on.
        if (!unregistered.isEmpty() && !register(unregistered)) {
            return false;
        }
        // A LinkedHashMap keeps the snapshot's order in the request.
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<MetricSpec, RawMetricValue> e : snapshot.getValues().entrySet()) {
            Long id = metricIds.get(e.getKey().getName());
            // Names without an id, whether refused or given an id that did not parse, are left out
            // of the upload.
            if (id != null) {
                RawMetricValue v = e.getValue();
                // Example: id 17 with value 5, count 2, min 4, max 6 and sum 10 is stored as "17"
                // mapped to "5,2,4,6,10".
                values.put(String.valueOf(id), v.getValue() + "," + v.getCount() + "," + v.getMin() + "," + v.getMax()
                        + "," + v.getSum());
            }
        }
        // If no value has an id, no request is sent, yet the interval still counts as sent and
        // leaves the queue.
        if (!values.isEmpty()) {
            MetricRequest request = createMetricRequest();
            request.setTimestamp(String.valueOf(snapshot.getTimestamp()));
            request.storeAttributes(values);
            ControllerResponse response = request.send();
            // onRequestSent runs before the reply is checked, so it also runs for failed uploads.
            onRequestSent(request);
            if (response.isError() || response.isFailed()) {
                // Returning false leaves the interval queued. notifySendFailure can therefore run
                // again for the same snapshot on later failures or on eviction.
                notifySendFailure(snapshot);
                return false;
            }
            MetricRequest result = null;
            try {
                result = createMetricRequestFor(response);
            } catch (ControllerException e) {
                // An unreadable reply is only logged. handleSendResult still runs with a null
                // result, and the interval counts as sent.
                logger.warn("unreadable reply to the metric upload", e);
            }
            handleSendResult(snapshot, request, result);
        }
        synchronized (pending) {
            // This is a no-op if publish evicted the snapshot in the meantime.
            pending.remove(snapshot);
        }
        return true;
    }

    /** @return whether the controller answered: the ids it gave are kept, the names it refused never sent */
    private boolean register(List<MetricSpec> specs) {
        List<RawMetricIdentifier> identifiers = new ArrayList<RawMetricIdentifier>();
        for (MetricSpec spec : specs) {
            RawMetricIdentifier identifier = new RawMetricIdentifier();
            identifier.setName(spec.getName());
            identifier.setTimeRollupType(spec.getTimeRollupType());
            identifier.setClusterRollupType(spec.getClusterRollupType());
            identifier.setHoleType(spec.getHoleHandlingType());
            identifiers.add(identifier);
        }
        MetricRequest registration = createRegistrationRequest();
        // A single request registers every new name, tagged with the subclass's agent type.
        registration.storeMetrics(identifiers, getAgentType());
        ControllerResponse response = registration.send();
        if (response.isError() || response.isFailed()) {
            try {
                // failMetricRegistration may throw to report the refusal. The exception is logged
                // as a warning, and the method still returns false.
                failMetricRegistration(specs, response);
            } catch (MetricRegistrationException e) {
                logger.warn("metrics not registered: " + e.getMessage());
            }
            return false;
        }
        MetricRequest reply;
        try {
            reply = handleRegistrationResponse(registration, response.getResponseBody());
        } catch (ControllerException e) {
            logger.warn("unreadable reply to the metric registration", e);
            // An unreadable reply leaves every spec without an id, so all of them are offered
            // again on the next send.
            notifyMetricRegistrationFailed(specs);
            return false;
        }
        Map<String, String> ids = reply.getAttributes();
        for (Map.Entry<String, String> e : ids.entrySet()) {
            try {
                // Each attribute maps a name to an id. A value that is null or does not parse as a
                // long after trimming is logged and skipped, so that name is registered again
                // later unless refused.
                metricIds.put(e.getKey(), Long.valueOf(e.getValue().trim()));
            } catch (RuntimeException notAnId) {
                logger.debug("metric " + e.getKey() + " got no id: " + e.getValue());
            }
        }
        Set<String> refused = reply.getNames();
        // Refusals last for this generator's lifetime and filter those names out of every later
        // registration and upload.
        refusedNames.addAll(refused);
        // The subclass receives the raw id map, including entries that did not parse.
        notifyMetricRegistration(identifiers, ids, specs, refused);
        return true;
    }

    protected abstract MetricRequest createRegistrationRequest();

    protected abstract MetricRequest handleRegistrationResponse(MetricRequest registration, String responseBody)
            throws ControllerException;

    protected abstract MetricRequest createMetricRequest();

    protected abstract MetricRequest createMetricRequestFor(ControllerResponse response) throws ControllerException;

    protected abstract AgentType getAgentType();

    protected abstract int getPollIntervalMs();

    /** Called when the controller refused a registration; may throw to say so. */
    protected abstract void failMetricRegistration(List<MetricSpec> specs, ControllerResponse response)
            throws MetricRegistrationException;

    protected abstract void notifyMetricRegistrationFailed(List<MetricSpec> specs);

    protected abstract void notifyMetricRegistration(List<RawMetricIdentifier> registered, Map<String, String> ids,
                                                     List<MetricSpec> specs, Set<String> refusedNames);

    protected abstract void onRequestSent(MetricRequest request);

    /**
     * Called both when an interval is evicted from a full queue and on each failed upload.
     */
    protected abstract void notifySendFailure(MetricSnapshot snapshot);

    protected abstract void handleSendResult(MetricSnapshot snapshot, MetricRequest sent, MetricRequest result);

    /**
     * Consulted after each failed send; returning false drops the interval at once.
     */
    protected abstract boolean shouldRetry();

    /** @return whether metrics are reported now; intervals are dropped while they are not */
    public abstract boolean isReportingEnabled();
}
