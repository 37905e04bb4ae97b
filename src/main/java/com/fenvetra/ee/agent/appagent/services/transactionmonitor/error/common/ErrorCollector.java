/*
 * Gathers error records from a blocking queue and, on each run, trades unseen error signatures for
 * numeric ids from a registration client, marks suppressed signatures, and then feeds the records
 * into error metrics and a small number of events. recordError and requeueIfUnregistered add to
 * the queue. run drains it and sorts the records in collectNewErrors, then registers the pending
 * data through registerPending and registerIds and stamps ids back with applyIds and
 * applySuppression. collectErrors then builds stack-trace data for throwable errors, which is
 * registered the same way, and reportMetrics does the counting. Four structures carry the shared
 * state: errorsByKey (key to signature), keysByError (signature to key), idsByKey (key to id
 * holder) and suppressedErrors. The registration limit and its flags are static, so every instance
 * shares them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorRegistrationClient;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorEventMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StackTraceSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.LongHolder;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Serializer;
import org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * run is the body of the scheduled task, and the ErrorRegistry methods are called by the code that
 * records errors.
 */
public class ErrorCollector implements ErrorRegistry, com.fenvetra.ee.util.javaspecific.Task {

    /**
     * Builds a fresh map holding every key in idsByKey with its id, then adds each record in
     * registeredErrors under its display name with id 0, overwriting any key of the same name.
     */
    public Map<String, Long> getRegisteredIds() {
        boolean singleStep = AgentFlags.singleStep;
        HashMap registeredIds = new HashMap();
        com.fenvetra.ee.util.javaspecific.JavaSpecificIterator iterator = idsByKey.keyIterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String key = (String) iterator.next();
            registeredIds.put(key, idsByKey.get(key).getValue());
            if (singleStep) {
                break;
            }
        } while (true);
        // registeredErrors starts as an empty list and reset replaces it with a new empty one; the
        // records are copied to an array before they are read.
        ErrorRecord errors[] = CollectionUtils2.toArray((Collection) registeredErrors.get(), new ErrorRecord[0]);
        int count = errors.length;
        for (int k = 0; k < count; k++) {
            ErrorRecord error = errors[k];
            registeredIds.put(error.getDisplayName(), Long.valueOf(0L));
            if (singleStep) {
                break;
            }

        }

        return registeredIds;
    }

    @Override
    public void reset() {
        errorQueue.clear();
        idsByKey.clear();
        limitReached = false;
        registeredErrors.set(new ArrayList());
        keysByError.clear();
        errorsByKey.clear();
        suppressedErrors.clear();
        errorResolver.clear();
    }

    @Override
    public void stop() {
    }

    /**
     * The keyed lookup comes first, so a signature that has a key but no id yet yields -1 even if
     * it is also suppressed. Only a signature with no key can yield SUPPRESSED_ID (-3); otherwise
     * the result is -1 for unknown.
     */
    public long getErrorId(ErrorRecord error) {
        ErrorSignature signature = error.getSignature();
        String key = keysByError.get(signature);
        if (key != null) {
            LongHolder id = idsByKey.get(key);
            return id != null ? id.getValue().longValue() : -1L;
        }
        if (suppressedErrors.contains(signature)) {
            return SUPPRESSED_ID;
        } else {
            return -1L;
        }
    }

    public BlockingQueue<ErrorRecord> getQueue() {
        return errorQueue;
    }

    public com.fenvetra.ee.util.javaspecific.ActiveRequestMap<Integer, LongHolder> getIdsByCode() {
        return idsByCode;
    }

    /**
     * Raising the limit clears limitReached so the next run can register again, while lowering it
     * or keeping it the same leaves the flag alone. For example, with limit 500 and the flag set,
     * passing 600 clears the flag but passing 400 keeps it.
     */
    protected static void setRegistrationLimit(int i) {
        if (i > registrationLimit) {
            limitReached = false;
        }
        registrationLimit = i;
    }

    @Override
    public void run() {
        // Records stay queued until the channel is initialized and the agent is enabled.
        if (!configChannel.isInitializedAndAgentEnabled()) {
            return;
        }
        // The limit event is retried on every run while the static flag stays set, and
        // reportLimitReached throttles it.
        if (limitReached) {
            reportLimitReached();
        }
        // drainTo takes every record available when it runs, so i is only a sizing hint and the
        // count used in the logs, not a cap on what is drained.
        int i = CollectionUtils2.size(errorQueue);
        if (i == 0) {
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace((new StringBuilder()).append(STRINGS[8]).append(i).append(STRINGS[11]).append(errorsByKey.size()).append(STRINGS[13]).append(keysByError.size()).append(STRINGS[12]).append(idsByKey.size()).toString());
        }
        long startTime = 0L;
        if (logger.isDebugEnabled()) {
            startTime = Clock.now();
        }
        Map ids = null;
        List suppressedKeys = null;
        try {
            ArrayList drainedErrors = new ArrayList(i);
            errorQueue.drainTo(drainedErrors);
            // The scratch lists are instance fields reused by every run, so they are cleared
            // before refilling.
            pendingEntries.clear();
            stackTraceData.clear();
            stackTraceErrors.clear();
            unresolvedErrors.clear();
            collectNewErrors(drainedErrors, pendingEntries, stackTraceData, stackTraceErrors, unresolvedErrors);
            // registerPending is called only when collectNewErrors queued at least one new key.
            if (!pendingEntries.isEmpty()) {
                com.fenvetra.ee.util.collections.MapListPair result = registerPending(pendingEntries);
                ids = result.getMap();
                suppressedKeys = result.getList();
            }
            if (ids != null) {
                logger.info((new StringBuilder()).append(STRINGS[6]).append(ids).toString());
                // registerIds must run before applyIds because it fills keysByError and idsByKey,
                // which applyIds reads for each unresolved record.
                registerIds(ids);
                applyIds(((Collection) (unresolvedErrors)));
            }
            if (suppressedKeys != null && suppressedKeys.size() > 0) {
                logger.info((new StringBuilder()).append(STRINGS[16]).append(suppressedKeys).toString());
                // Suppression is applied after ids, so a suppressed record ends with -3 even if an
                // id was set just before.
                markSuppressed(suppressedKeys);
                applySuppression(((Collection) (unresolvedErrors)));
            }
            // Receives the StackTraceErrorInfo wrappers that collectErrors attaches to throwable
            // records.
            ArrayList stackTraceInfos = new ArrayList();
            // This runs after the ids are applied, so throwable records registered in this same
            // run already have positive ids and can qualify for stack traces.
            collectErrors(unresolvedErrors, stackTraceData, stackTraceInfos);
            if (!stackTraceData.isEmpty()) {
                // register gets a copy of the list, so clearing stackTraceData in the finally
                // block does not touch what was passed.
                com.fenvetra.ee.util.collections.MapListPair stackTraceResult = errorResolver.register(new ArrayList(stackTraceData), logger);
                Map stackTraceIds = stackTraceResult.getMap();
                List suppressedStackTraceKeys = stackTraceResult.getList();
                if (null != stackTraceIds && !stackTraceIds.isEmpty()) {
                    logger.info((new StringBuilder()).append(STRINGS[10]).append(stackTraceIds).toString());
                    registerIds(stackTraceIds);
                    // Both the stack-trace records drained from the queue and the new wrappers get
                    // the freshly registered ids.
                    applyIds(((Collection) (stackTraceErrors)));
                    applyIds(((Collection) (stackTraceInfos)));
                }
                if (suppressedStackTraceKeys != null && suppressedStackTraceKeys.size() > 0) {
                    logger.info((new StringBuilder()).append(STRINGS[14]).append(suppressedStackTraceKeys).toString());
                    markStackTracesSuppressed(suppressedStackTraceKeys);
                    applySuppression(((Collection) (stackTraceErrors)));
                    applySuppression(((Collection) (stackTraceInfos)));
                }
            }
            // Only unresolved records are counted here, so STACK_TRACE records from the queue,
            // which go only to stackTraceErrors, do not reach the metrics.
            reportMetrics(unresolvedErrors);
        } catch (Throwable throwable) {
            // Any failure is logged and ends this run; the records drained in it are not put back
            // on the queue.
            logger.error(STRINGS[7], throwable);
        } finally {
            if (i > 0 && logger.isDebugEnabled()) {
                logger.debug((new StringBuilder()).append(STRINGS[9]).append(i).append(STRINGS[15]).append(Clock.now() - startTime).toString());
            }
            // Cleared again so records are not held between runs.
            pendingEntries.clear();
            stackTraceData.clear();
            stackTraceErrors.clear();
            unresolvedErrors.clear();
        }
        return;
    }

    private void reportLimitReached() {
        // The event goes out at most once per 900000 ms (15 minutes) as the throttle decides, and
        // its message includes the current limit.
        if (agentServices.getEventThrottle().shouldReport(EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED, 900000)) {
            agentServices.getEventThrottle().report(
                    EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED,
                    (new StringBuilder()).append(STRINGS[20]).append(registrationLimit).append(STRINGS[23]).toString());
        }
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public boolean isInitialLogged() {
        return initialLogged;
    }

    /**
     * Links the name and the signature in both directions, overwriting earlier links; no id is
     * stored, so getErrorId returns -1 until registerIds supplies one.
     */
    public void registerError(String name, ErrorSignature error) {
        errorsByKey.put(name, error);
        keysByError.put(error, name);
    }

    /**
     * Looks at each THROWABLE record that is not a NonThrowableMarker. When its id is positive and
     * stack traces are enabled for that id, it wraps the record in a StackTraceErrorInfo, attaches
     * the wrapper and collects it. The wrapper takes an id that is already known; otherwise new
     * registration data is produced the first time its key is seen.
     */
    private void collectErrors(Collection<ErrorRecord> errors, List<ApplicationDiagnosticData> newStackTraceData, List<ErrorRecord> stackTraceInfos) {
        boolean singleStep = AgentFlags.singleStep;
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            try {
                if (error.getErrorType() == ErrorType.THROWABLE && !(error instanceof NonThrowableMarker)) {
                    ThrowableCarrier loggedError = (ThrowableCarrier) error;
                    long errorId = loggedError.getId();
                    // A positive id leaves out both unknown (-1) and suppressed (-3) records.
                    if (errorId > 0L && StackTraceSettings.getInstance().isEnabledFor(errorId)) {
                        StackTraceErrorInfo stackTraceError = new StackTraceErrorInfo(loggedError);
                        loggedError.setStackTraceError(stackTraceError);
                        stackTraceInfos.add(stackTraceError);
                        LongHolder knownId = idsByKey.get(stackTraceError.getKey());
                        if (null != knownId) {
                            stackTraceError.setId(knownId.getValue().longValue());
                        }
                        if (null == knownId || singleStep) {
                            ErrorSignature signature = stackTraceError.getSignature();
                            String key = stackTraceError.getKey();
                            // putIfAbsent claims the stack-trace key, so only the first record
                            // carrying that key produces registration data. Later ones wait until
                            // idsByKey holds its id.
                            if (errorsByKey.putIfAbsent(stackTraceError.getKey(), signature) == null) {
                                // The source error's id is read again through its signature, and
                                // data is built only when that id is positive, so suppressed or
                                // unknown sources produce none.
                                long registeredId = getErrorId(loggedError);
                                if (registeredId > 0L) {
                                    loggedError.setId(registeredId);
                                    newStackTraceData.add(buildStackTraceData(stackTraceError));
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                logger.error((new StringBuilder()).append(STRINGS[27]).append(e).toString());
            }
            if (singleStep) {
                break;
            }
        }
    }

    /**
     * Every key found in keysByError is expected to have an entry in idsByKey; registerIds always
     * writes the id before the reverse link.
     */
    private void applyIds(Collection<ErrorRecord> errors) {
        boolean singleStep = AgentFlags.singleStep;
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            ErrorSignature signature = error.getSignature();
            String key = keysByError.get(signature);
            if (key != null) {
                error.setId(idsByKey.get(key).getValue().longValue());
            } else {
                // A record whose signature has no key keeps its current id, and a warning is
                // logged.
                logger.warn((new StringBuilder()).append(STRINGS[24]).append(signature).append("").toString());
                if (singleStep) {
                    error.setId(idsByKey.get(key).getValue().longValue());
                }
            }
            if (singleStep) {
                break;
            }
        }

    }

    /**
     * Each id is stored even when errorsByKey does not know its key; such ids appear in
     * getRegisteredIds but cannot be reached by signature through getErrorId.
     */
    public void registerIds(Map<String, Long> ids) {
        boolean singleStep = AgentFlags.singleStep;
        String key;
        for (Iterator iterator = ids.keySet().iterator(); iterator.hasNext(); ) {
            key = (String)iterator.next();
            Long value = ids.get(key);
            LongHolder id = new LongHolder(value);
            idsByKey.put(key, id);
            ErrorSignature signature = errorsByKey.get(key);
            if (signature != null) {
                keysByError.put(signature, key);
                logger.info((new StringBuilder()).append(STRINGS[25]).append(id).append(STRINGS[26]).append(signature).append(STRINGS[18]).append(key).toString());
            }
            if (singleStep)
                break;
        }
    }

    /**
     * Keys that errorsByKey does not know are ignored. The one-time log uses the static flag, so
     * it fires once across all instances.
     */
    public void markSuppressed(List<String> keys) {
        boolean singleStep = AgentFlags.singleStep;
        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            ErrorSignature signature = errorsByKey.get(key);
            if (signature != null) {
                suppressedErrors.add(signature);
            }
            if (singleStep) {
                break;
            }
        }

        if (!initialLogged) {
            initialLogged = true;
            logger.info(STRINGS[28]);
        }
    }

    /**
     * Only records with a suppressed signature are changed, to SUPPRESSED_ID (-3); all others keep
     * their ids.
     */
    public void applySuppression(Collection<ErrorRecord> errors) {
        boolean singleStep = AgentFlags.singleStep;
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            ErrorSignature signature = error.getSignature();
            if (suppressedErrors.contains(signature)) {
                error.setId(SUPPRESSED_ID);
            }
            if (singleStep) {
                break;
            }
        }

    }

    /**
     * Adds signatures to the same suppression set as markSuppressed but skips the one-time log.
     */
    public void markStackTracesSuppressed(List<String> keys) {
        boolean singleStep = AgentFlags.singleStep;
        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            ErrorSignature signature = errorsByKey.get(key);
            if (signature != null) {
                suppressedErrors.add(signature);
            }
            if (singleStep) {
                break;
            }
        }

    }

    /**
     * Only records with a positive id are counted, so unknown (-1) and suppressed (-3) ones are
     * skipped. For example, an HttpErrorRecord with id 7, count 3, reported as an error, adds 3
     * under id 7, 3 to total errors, an event-metric entry of 3 and 3 to HTTP-code errors.
     */
    private void reportMetrics(List<ErrorRecord> errors) {
        boolean singleStep = AgentFlags.singleStep;
        HashMap countsById = new HashMap();
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorMetrics metrics = TransactionMonitorService3.getTransactionMonitor().getErrorMetrics();
        ErrorEventMetrics eventMetrics = TransactionMonitorService3.getTransactionMonitor().getErrorEventMetrics();
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            long errorId = error.getId();
            if (errorId > 0L) {
                int i = error.getCount();
                addCount(countsById, errorId, i);
                if (error.isReportedAsError()) {
                    metrics.incrementErrors(i);
                    eventMetrics.record((BusinessTransaction2) null, i);
                }
                if (error instanceof com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorRecord) {
                    metrics.incrementHttpCodeErrors(i);
                    if (!singleStep) {
                        // Without single-step, an HttpErrorRecord is counted only as an HTTP-code
                        // error and never reaches the page or other categories.
                        continue;
                    }
                }
                if (error instanceof com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorMarker) {
                    metrics.incrementHttpPageErrors(i);
                    if (singleStep)
                        metrics.incrementOtherErrors(i);
                } else {
                    metrics.incrementOtherErrors(i);
                }
            }
            if (singleStep) {
                break;
            }
        }
        // Events are attempted for all records, including ones that had no positive id, and the
        // per-id totals are published after them.
        sendErrorEvents(errors);
        publishCounts(((Map) (countsById)));
    }

    /**
     * Only StackTraceErrorInfo records whose signature is still unknown (-1) go back on the queue;
     * registered or suppressed ones are not queued again. offer returns false without waiting when
     * a bounded queue is full.
     */
    public void requeueIfUnregistered(ErrorRecord error) {
        if (error instanceof StackTraceErrorInfo) {
            StackTraceErrorInfo stackTraceError = (StackTraceErrorInfo) error;
            long errorId = getErrorId(((ErrorRecord) (stackTraceError)));
            if (errorId == -1L) {
                errorQueue.offer(stackTraceError);
            }
        }
    }

    /** Queues an error a transaction collected, to be registered and counted at the next run. */
    public void recordError(ErrorRecord error) {
        // An id the record already carries is kept; only -1 is resolved. Like the other queueing
        // method, this ignores the boolean result of offer.
        if (error.getId() == -1L) {
            error.setId(getErrorId(error));
        }
        errorQueue.offer(error);
    }

    /**
     * Pairs the diagnostic data with the record's code, which registerPending uses to map a status
     * code to the id it receives.
     */
    private PendingRegistration createPendingError(ErrorRecord error) {
        return new PendingRegistration(DiagnosticDataFactory.create(error
                .getKey(), error.getDisplayName(), error.getDescription(), ApplicationDiagnosticDataType.ERROR), error.getCode());
    }

    /**
     * The stack trace is linked as an ERROR entity to its source error's id, so that source must
     * already be registered; serialization can throw IOException.
     */
    private ApplicationDiagnosticData buildStackTraceData(StackTraceErrorInfo stackTraceError)
            throws IOException {
        EntityDefinition entitydefinition = new EntityDefinition(
                EntityType.ERROR, stackTraceError.getSourceError().getId());
        return DiagnosticDataFactory.createStackTrace(stackTraceError.getKey(), stackTraceError.getDisplayName(), stackTraceError.getDescription(), ApplicationDiagnosticDataType.STACK_TRACE, new EntityDefinition[] { entitydefinition },
                stackTraceSerializer.serialize(stackTraceError.getStackTrace()));
    }

    /**
     * Sorts records into unresolved and stack-trace lists and queues registration data for keys
     * not yet claimed. k is the id count at the start and i counts new keys queued so far. With
     * limit 500 and 498 ids known, the check passes at i = 0, 1 and 2, so three new keys are
     * queued before the flag is set.
     */
    private void collectNewErrors(Collection<ErrorRecord> errors,
                                  List<PendingRegistration> registrations, List<ApplicationDiagnosticData> newStackTraceData, List<ErrorRecord> stackTraces,
                                  List<ErrorRecord> unresolved) {
        boolean singleStep = AgentFlags.singleStep;
        int k = idsByKey.size();
        int i = 0;
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            // The check runs before each record; a record over the limit is still listed but not
            // registered.
            boolean overLimit = k + i > registrationLimit;
            if (overLimit) {
                if (!limitReached) {
                    logger.warn((new StringBuilder()).append(STRINGS[20]).append(
                            registrationLimit).append(STRINGS[19]).toString());
                }
                limitReached = true;
                reportLimitReached();
            }
            ErrorRecord error = (ErrorRecord) iterator.next();
            try {
                // STACK_TRACE records go only to the stack-trace list, and every other record goes
                // to the unresolved list.
                if (error.getErrorType() == ErrorType.STACK_TRACE) {
                    stackTraces.add(error);
                    if (singleStep)
                        unresolved.add(error);
                } else {
                    unresolved.add(error);
                }
                ErrorSignature signature = error.getSignature();
                String registeredKey = keysByError.get(signature);
                if (registeredKey == null && !overLimit) {
                    String key = error.getKey();
                    if (errorsByKey
                            .putIfAbsent(key, signature) == null) {
                        // New stack-trace keys produce stack-trace data instead of a pending
                        // registration.
                        if (error.getErrorType() == ErrorType.STACK_TRACE) {
                            newStackTraceData.add(buildStackTraceData((StackTraceErrorInfo) error));
                            if (singleStep) {
                                registrations.add(createPendingError(error));
                            }
                        } else {
                            registrations.add(createPendingError(error));
                        }
                        i++;
                        if (logger.isDebugEnabled()) {
                            logger.debug((new StringBuilder()).append(STRINGS[17]).append(key).append(STRINGS[18])
                                    .append(signature).toString());
                        }
                    }
                }
            } catch (IOException e) {
            }
            if (singleStep) {
                return;
            }
        }

    }

    /**
     * Creates a counter at zero the first time an id is seen, then adds the count.
     */
    private void addCount(Map<Long, com.fenvetra.ee.util.spi.Counter> countsById, long errorId, int i) {
        com.fenvetra.ee.util.spi.Counter counter = countsById
                .get(errorId);
        if (counter == null) {
            counter = new com.fenvetra.ee.util.javaspecific.SimpleCounter(0);
            countsById.put(Long.valueOf(errorId), counter);
        }
        counter.addAndGet(i);
    }

    /**
     * Gives each id's total for this run to ErrorMetrics.addErrorsForId.
     */
    private void publishCounts(Map<Long, com.fenvetra.ee.util.spi.Counter> countsById) {
        boolean singleStep = AgentFlags.singleStep;
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorMetrics metrics = TransactionMonitorService3.getTransactionMonitor().getErrorMetrics();
        Long errorId;
        for (Iterator iterator = countsById.keySet().iterator(); iterator.hasNext(); ) {
            errorId = (Long) iterator.next();
            metrics.addErrorsForId(errorId.longValue(), (
                countsById.get(errorId)).get());
            if (logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append(STRINGS[21]).append(errorId)
                        .append(" ").append(countsById.get(errorId)).toString());
            if (singleStep)
                break;
        }
    }

    /**
     * Sends all pending data in one register call. Each pending entry with a positive code is then
     * mapped from that code to its new id in idsByCode; codes of zero or less are never mapped.
     * The result is returned unchanged so run can read the ids and the suppressed keys.
     */
    private com.fenvetra.ee.util.collections.MapListPair registerPending(List<PendingRegistration> registrations) {
        boolean singleStep = AgentFlags.singleStep;
        ArrayList diagnosticData = new ArrayList(registrations.size());
        for (Iterator iterator = registrations.iterator(); iterator.hasNext();) {
            PendingRegistration pending = (PendingRegistration) iterator.next();
            diagnosticData.add(pending.data);
            if (singleStep) {
                break;
            }
        }

        com.fenvetra.ee.util.collections.MapListPair result = errorResolver.register(
                diagnosticData, logger);
        Map ids = result.getMap();
        if (ids != null) {
            for (Iterator iterator = registrations.iterator(); iterator.hasNext();) {
                PendingRegistration pending = (PendingRegistration) iterator.next();
                if (pending.code > 0) {
                    Long id = (Long) ids.get(pending.data.getKey());
                    if (id != null) {
                        idsByCode.put(Integer.valueOf(pending.code),
                                new LongHolder(id));
                    }
                }
                if (singleStep) {
                    break;
                }
            }

        }
        return result;
    }

    private void sendErrorEvents(List<ErrorRecord> errors) {
        boolean singleStep = AgentFlags.singleStep;
        // At most 5 events go out between calls to resetCounters, and at most one per error id.
        if (eventCounter.get() >= 5) {
            return;
        }
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            if (error.isReportedAsError()) {
                // The global count rises for every reported record examined, even one later
                // skipped by the per-id check. With the count at 3 and two records sharing id 9,
                // the first reaches 4 and is sent, the second reaches 5 and is skipped, and the
                // next reaches 6 and ends the loop.
                if (eventCounter.incrementAndGet() > 5 && !singleStep) {
                    return;
                }
                long errorId = error.getId();
                // A negative id is skipped, but id 0 passes this check.
                if (errorId < 0L && !singleStep || getCounter(errorId).get() >= 1 && !singleStep) {
                    continue;
                }
                getCounter(errorId).incrementAndGet();
                AgentEventData event = new AgentEventData(
                        Clock.now(), NotificationSeverity.ERROR,
                        EventType.APPLICATION_ERROR, null, "");
                StringBuilder summary = new StringBuilder("");
                appendErrorDetails(event, summary, error);
                event.setSummary(summary.toString());
                agentServices.publishEvent(event);
            }
            if (singleStep) {
                break;
            }
        }

    }

    /**
     * Counters are created lazily and never removed; resetCounters only sets them back to zero.
     */
    private com.fenvetra.ee.util.spi.Counter getCounter(long errorId) {
        com.fenvetra.ee.util.spi.Counter counter = perIdCounters
                .get(errorId);
        if (counter == null) {
            counter = new com.fenvetra.ee.util.javaspecific.SimpleCounter(0);
            perIdCounters.put(Long.valueOf(errorId), counter);
        }
        return counter;
    }

    /**
     * The record's message becomes the summary, and its detail name and value go into the event.
     */
    private void appendErrorDetails(AgentEventData event,
                                    StringBuilder summary, ErrorRecord error) {
        summary.append(error.getMessage());
        String s = error.getDetailValue().toString();
        event.addErrorID(error.getId());
        event.addEventDetail(error.getDetailName(), s);
    }

    void resetCounters() {
        boolean singleStep = AgentFlags.singleStep;
        // Per-id counters rise only after eventCounter does, so a global count of zero means there
        // is nothing to clear.
        if (eventCounter.get() == 0) {
            return;
        }
        if (logger.isDebugEnabled()) logger.debug((new StringBuilder())
                .append(STRINGS[22]).append(eventCounter).toString());
        eventCounter.set(0);
        com.fenvetra.ee.util.javaspecific.JavaSpecificIterator iterator = perIdCounters.keyIterator();
        do {
            if (!iterator.hasNext()) break;
            Long errorId = (Long) iterator.next();
            (perIdCounters
                    .get(errorId)).set(0);
            if (singleStep) break;
        } while (true);
    }

    /**
     * Returns the id that registerPending mapped to this status code, or -1 if the code has none.
     */
    long getIdForCode(int i) {
        LongHolder id = idsByCode.get(Integer.valueOf(i));
        long l;
        if (id != null) l = id.getValue().longValue();
        else l = -1L;
        return l;
    }

    /**
     * Each group gets a new, empty counter map and the settings of the shared ErrorServiceSupport.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup
        createGroup(int i) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup codeCounter;
        codeCounter = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup(
                i,
                new com.fenvetra.ee.util.javaspecific.ActiveRequestMap<String, com.fenvetra.ee.util.spi.Counter>(),
                errorServices.getSettings());
        return codeCounter;
    }

    /**
     * Uses a registration client built on the same configuration channel.
     */
    ErrorCollector(BlockingQueue<ErrorRecord> queue,
        IConfigurationChannel configurationChannel,
        com.fenvetra.ee.agent.commonservices.CommonServices services, TransactionMonitor limits,
        com.fenvetra.ee.util.spi.EnvironmentInfo scheduler, HttpStatusCounter httpSettings) {
        this(queue, configurationChannel, services, limits, scheduler,
                new ErrorRegistrationClient(configurationChannel), httpSettings);
    }

    /**
     * errorsByKey and idsByKey are BoundedCacheMap instances with initial size 32 and bound 500,
     * and the scratch lists are bounded at 500, 500 and 5000, all checked against the given
     * limits.
     */
    ErrorCollector(BlockingQueue<ErrorRecord> queue,
        IConfigurationChannel configurationChannel,
        com.fenvetra.ee.agent.commonservices.CommonServices services, TransactionMonitor limits,
        com.fenvetra.ee.util.spi.EnvironmentInfo scheduler,
        ErrorRegistrationClient registrationClient, HttpStatusCounter httpSettings) {
        super();
        boolean singleStep = AgentFlags.singleStep;
        eventCounter = new com.fenvetra.ee.util.javaspecific.SimpleCounter(0);
        perIdCounters = new com.fenvetra.ee.util.javaspecific.ActiveRequestMap();
        logThreshold = 5;
        minSize = 1;
        idsByCode = new com.fenvetra.ee.util.javaspecific.ActiveRequestMap();
        pendingEntries = new ArrayList();
        registeredErrors = (com.fenvetra.ee.util.spi.LazyHolder) new com.fenvetra.ee.util.javaspecific.JavaLazyInit(
                new ArrayList());
        errorQueue = queue;
        configChannel = configurationChannel;
        agentServices = services;
        errorResolver = registrationClient;
        keysByError = new com.fenvetra.ee.util.javaspecific.ActiveRequestMap(32);
        suppressedErrors = new com.fenvetra.ee.util.javaspecific.ConcurrentSet();
        errorsByKey = new BoundedCacheMap(32, 500, STRINGS[0], STRINGS[1], limits);
        idsByKey = new BoundedCacheMap(32, 500, STRINGS[0], STRINGS[2], limits);
        stackTraceSerializer = new Serializer();
        stackTraceData = new BoundedList(500, STRINGS[0], STRINGS[5], limits);
        stackTraceErrors = new BoundedList(500, STRINGS[0], STRINGS[4], limits);
        unresolvedErrors = new BoundedList(5000, STRINGS[0], STRINGS[3],
                limits);
        errorServices = new ErrorServiceSupport(httpSettings);
        if (AgentFlags.toggleEnabled)
            AgentFlags.singleStep = !singleStep;
    }

    static {
        // Fills the message table used by the log calls above and sets the static defaults: limit
        // 500 with both flags cleared.
        String[] strings = new String[29];
        defaultKeyName = decode(toChars(""));
        defaultValueName = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        strings[20] = decode(toChars(""));
        strings[21] = decode(toChars(""));
        strings[22] = decode(toChars(""));
        strings[23] = decode(toChars(""));
        strings[24] = decode(toChars(""));
        strings[25] = decode(toChars(""));
        strings[26] = decode(toChars(""));
        strings[27] = decode(toChars(""));
        strings[28] = decode(toChars(""));
        STRINGS = strings;
        logger = Logger.getLogger(decode(toChars("")));
        registrationLimit = 500;
        limitReached = false;
        initialLogged = false;
    }

    /**
     * An array of one char gets an extra XOR with 0x38 before decode; longer arrays pass through
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x38;
        }
        return chars;
    }

    // Decodes a string constant with a rotating five-value XOR key.
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        // intern returns the canonical String instance for equal content.
        return new String(chars).intern();
    }

    private final Serializer stackTraceSerializer;
    /**
     * Maps a signature to its key; applyIds and getErrorId resolve ids through it.
     */
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<ErrorSignature, String> keysByError;
    /**
     * Maps a key to its signature; putIfAbsent on it claims a key before its data is registered.
     */
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<String, ErrorSignature> errorsByKey;
    /**
     * Its size is the current id count that collectNewErrors checks against the registration
     * limit.
     */
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<String, LongHolder> idsByKey;
    private final com.fenvetra.ee.util.javaspecific.ConcurrentSet<ErrorSignature> suppressedErrors;
    /**
     * Counts events examined since the last resetCounters; sendErrorEvents stops once it reaches
     * 5.
     */
    private final com.fenvetra.ee.util.spi.Counter eventCounter;
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<Long, com.fenvetra.ee.util.spi.Counter> perIdCounters;
    private final int logThreshold;
    private final int minSize;
    /**
     * Filled by registerPending and read by getIdForCode; reset leaves it as it is.
     */
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<Integer, LongHolder> idsByCode;
    private final List<PendingRegistration> pendingEntries;
    private final List<ApplicationDiagnosticData> stackTraceData;
    private final List<ErrorRecord> stackTraceErrors;
    private final List<ErrorRecord> unresolvedErrors;
    private final BlockingQueue<ErrorRecord> errorQueue;
    /**
     * Read only by getRegisteredIds and replaced by reset.
     */
    private final com.fenvetra.ee.util.spi.LazyHolder<List<ErrorRecord>> registeredErrors;
    private final IConfigurationChannel configChannel;
    private final com.fenvetra.ee.agent.commonservices.CommonServices agentServices;
    private final ErrorRegistrationClient errorResolver;
    private final ErrorServiceSupport errorServices;
    static Logger logger;
    private static final String[] STRINGS;
    private static final int REGISTRATION_LIMIT_MS = 0xdbba0; // 900000 ms = 15 min
    protected static final int DEFAULT_CAPACITY = 500;
    protected static final String defaultKeyName;
    protected static final String defaultValueName;
    /**
     * These static volatile values are shared by every instance, so one instance's limit or
     * suppression log affects the others.
     */
    private static volatile int registrationLimit;
    private static volatile boolean limitReached;
    private static volatile boolean initialLogged;
    /**
     * Kept separate from -1, which means unknown; both are negative, so metrics and events skip
     * them.
     */
    public static final long SUPPRESSED_ID = -3L;
}
