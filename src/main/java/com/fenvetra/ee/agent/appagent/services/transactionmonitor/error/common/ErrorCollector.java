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

public class ErrorCollector implements ErrorRegistry, com.fenvetra.ee.util.javaspecific.Task {

    public Map<String, Long> getRegisteredIds() {
        boolean flag = AgentFlags.singleStep;
        HashMap hashmap = new HashMap();
        com.fenvetra.ee.util.javaspecific.JavaSpecificIterator iterator = idsByKey.keyIterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String s = (String) iterator.next();
            hashmap.put(s, idsByKey.get(s).getValue());
            if (flag) {
                break;
            }
        } while (true);
        ErrorRecord errors[] = CollectionUtils2.toArray((Collection) registeredErrors.get(), new ErrorRecord[0]);
        int count = errors.length;
        for (int k = 0; k < count; k++) {
            ErrorRecord error = errors[k];
            hashmap.put(error.getDisplayName(), Long.valueOf(0L));
            if (flag) {
                break;
            }

        }

        return hashmap;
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

    public long getErrorId(ErrorRecord error) {
        ErrorSignature signature = error.getSignature();
        String s = keysByError.get(signature);
        if (s != null) {
            LongHolder id = idsByKey.get(s);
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

    protected static void setRegistrationLimit(int i) {
        if (i > registrationLimit) {
            limitReached = false;
        }
        registrationLimit = i;
    }

    @Override
    public void run() {
        if (!configChannel.isInitializedAndAgentEnabled()) {
            return;
        }
        if (limitReached) {
            reportLimitReached();
        }
        int i = CollectionUtils2.size(errorQueue);
        if (i == 0) {
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace((new StringBuilder()).append(STRINGS[8]).append(i).append(STRINGS[11]).append(errorsByKey.size()).append(STRINGS[13]).append(keysByError.size()).append(STRINGS[12]).append(idsByKey.size()).toString());
        }
        long l = 0L;
        if (logger.isDebugEnabled()) {
            l = Clock.now();
        }
        Map map = null;
        List list = null;
        try {
            ArrayList arraylist = new ArrayList(i);
            errorQueue.drainTo(arraylist);
            pendingEntries.clear();
            stackTraceData.clear();
            stackTraceErrors.clear();
            unresolvedErrors.clear();
            collectNewErrors(arraylist, pendingEntries, stackTraceData, stackTraceErrors, unresolvedErrors);
            if (!pendingEntries.isEmpty()) {
                com.fenvetra.ee.util.collections.MapListPair result = registerPending(pendingEntries);
                map = result.getMap();
                list = result.getList();
            }
            if (map != null) {
                logger.info((new StringBuilder()).append(STRINGS[6]).append(map).toString());
                registerIds(map);
                applyIds(((Collection) (unresolvedErrors)));
            }
            if (list != null && list.size() > 0) {
                logger.info((new StringBuilder()).append(STRINGS[16]).append(list).toString());
                markSuppressed(list);
                applySuppression(((Collection) (unresolvedErrors)));
            }
            ArrayList arraylist1 = new ArrayList();
            collectErrors(unresolvedErrors, stackTraceData, arraylist1);
            if (!stackTraceData.isEmpty()) {
                com.fenvetra.ee.util.collections.MapListPair stackTraceResult = errorResolver.register(new ArrayList(stackTraceData), logger);
                Map map3 = stackTraceResult.getMap();
                List list1 = stackTraceResult.getList();
                if (null != map3 && !map3.isEmpty()) {
                    logger.info((new StringBuilder()).append(STRINGS[10]).append(map3).toString());
                    registerIds(map3);
                    applyIds(((Collection) (stackTraceErrors)));
                    applyIds(((Collection) (arraylist1)));
                }
                if (list1 != null && list1.size() > 0) {
                    logger.info((new StringBuilder()).append(STRINGS[14]).append(list1).toString());
                    markStackTracesSuppressed(list1);
                    applySuppression(((Collection) (stackTraceErrors)));
                    applySuppression(((Collection) (arraylist1)));
                }
            }
            reportMetrics(unresolvedErrors);
        } catch (Throwable throwable) {
            logger.error(STRINGS[7], throwable);
        } finally {
            if (i > 0 && logger.isDebugEnabled()) {
                logger.debug((new StringBuilder()).append(STRINGS[9]).append(i).append(STRINGS[15]).append(Clock.now() - l).toString());
            }
            pendingEntries.clear();
            stackTraceData.clear();
            stackTraceErrors.clear();
            unresolvedErrors.clear();
        }
        return;
    }

    private void reportLimitReached() {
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

    public void registerError(String name, ErrorSignature error) {
        errorsByKey.put(name, error);
        keysByError.put(error, name);
    }

    private void collectErrors(Collection<ErrorRecord> collection, List<ApplicationDiagnosticData> list, List<ErrorRecord> list1) {
        boolean flag = AgentFlags.singleStep;
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            try {
                if (error.getErrorType() == ErrorType.THROWABLE && !(error instanceof NonThrowableMarker)) {
                    ThrowableCarrier loggedError = (ThrowableCarrier) error;
                    long l = loggedError.getId();
                    if (l > 0L && StackTraceSettings.getInstance().isEnabledFor(l)) {
                        StackTraceErrorInfo stackTraceError = new StackTraceErrorInfo(loggedError);
                        loggedError.setStackTraceError(stackTraceError);
                        list1.add(stackTraceError);
                        LongHolder knownId = idsByKey.get(stackTraceError.getKey());
                        if (null != knownId) {
                            stackTraceError.setId(knownId.getValue().longValue());
                        }
                        if (null == knownId || flag) {
                            ErrorSignature signature = stackTraceError.getSignature();
                            String key = stackTraceError.getKey();
                            if (errorsByKey.putIfAbsent(stackTraceError.getKey(), signature) == null) {
                                long l1 = getErrorId(loggedError);
                                if (l1 > 0L) {
                                    loggedError.setId(l1);
                                    list.add(buildStackTraceData(stackTraceError));
                                }
                            }
                        }
                    }
                }
            } catch (IOException ioexception) {
                logger.error((new StringBuilder()).append(STRINGS[27]).append(ioexception).toString());
            }
            if (flag) {
                break;
            }
        }
    }

    private void applyIds(Collection<ErrorRecord> collection) {
        boolean flag = AgentFlags.singleStep;
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            ErrorSignature signature = error.getSignature();
            String s = keysByError.get(signature);
            if (s != null) {
                error.setId(idsByKey.get(s).getValue().longValue());
            } else {
                logger.warn((new StringBuilder()).append(STRINGS[24]).append(signature).append("").toString());
                if (flag) {
                    error.setId(idsByKey.get(s).getValue().longValue());
                }
            }
            if (flag) {
                break;
            }
        }

    }

    public void registerIds(Map<String, Long> map) {
        boolean flag = AgentFlags.singleStep;
        String s;
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            s = (String)iterator.next();
            Long long1 = map.get(s);
            LongHolder id = new LongHolder(long1);
            idsByKey.put(s, id);
            ErrorSignature signature = errorsByKey.get(s);
            if (signature != null) {
                keysByError.put(signature, s);
                logger.info((new StringBuilder()).append(STRINGS[25]).append(id).append(STRINGS[26]).append(signature).append(STRINGS[18]).append(s).toString());
            }
            if (flag)
                break;
        }
    }

    public void markSuppressed(List<String> list) {
        boolean flag = AgentFlags.singleStep;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            String s = (String) iterator.next();
            ErrorSignature signature = errorsByKey.get(s);
            if (signature != null) {
                suppressedErrors.add(signature);
            }
            if (flag) {
                break;
            }
        }

        if (!initialLogged) {
            initialLogged = true;
            logger.info(STRINGS[28]);
        }
    }

    public void applySuppression(Collection<ErrorRecord> collection) {
        boolean flag = AgentFlags.singleStep;
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            ErrorSignature signature = error.getSignature();
            if (suppressedErrors.contains(signature)) {
                error.setId(SUPPRESSED_ID);
            }
            if (flag) {
                break;
            }
        }

    }

    public void markStackTracesSuppressed(List<String> list) {
        boolean flag = AgentFlags.singleStep;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            String s = (String) iterator.next();
            ErrorSignature signature = errorsByKey.get(s);
            if (signature != null) {
                suppressedErrors.add(signature);
            }
            if (flag) {
                break;
            }
        }

    }

    private void reportMetrics(List<ErrorRecord> list) {
        boolean flag = AgentFlags.singleStep;
        HashMap hashmap = new HashMap();
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorMetrics metrics = TransactionMonitorService3.getTransactionMonitor().getErrorMetrics();
        ErrorEventMetrics eventMetrics = TransactionMonitorService3.getTransactionMonitor().getErrorEventMetrics();
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            long l = error.getId();
            if (l > 0L) {
                int i = error.getCount();
                addCount(hashmap, l, i);
                if (error.isReportedAsError()) {
                    metrics.incrementErrors(i);
                    eventMetrics.record((BusinessTransaction2) null, i);
                }
                if (error instanceof com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorRecord) {
                    metrics.incrementHttpCodeErrors(i);
                    if (!flag) {
                        continue;
                    }
                }
                if (error instanceof com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorMarker) {
                    metrics.incrementHttpPageErrors(i);
                    if (flag)
                        metrics.incrementOtherErrors(i);
                } else {
                    metrics.incrementOtherErrors(i);
                }
            }
            if (flag) {
                break;
            }
        }
        sendErrorEvents(list);
        publishCounts(((Map) (hashmap)));
    }

    public void requeueIfUnregistered(ErrorRecord error) {
        if (error instanceof StackTraceErrorInfo) {
            StackTraceErrorInfo stackTraceError = (StackTraceErrorInfo) error;
            long l = getErrorId(((ErrorRecord) (stackTraceError)));
            if (l == -1L) {
                errorQueue.offer(stackTraceError);
            }
        }
    }

    /** Queues an error a transaction collected, to be registered and counted at the next run. */
    public void recordError(ErrorRecord error) {
        if (error.getId() == -1L) {
            error.setId(getErrorId(error));
        }
        errorQueue.offer(error);
    }

    private PendingRegistration createPendingError(ErrorRecord error) {
        return new PendingRegistration(DiagnosticDataFactory.create(error
                .getKey(), error.getDisplayName(), error.getDescription(), ApplicationDiagnosticDataType.ERROR), error.getCode());
    }

    private ApplicationDiagnosticData buildStackTraceData(StackTraceErrorInfo stackTraceError)
            throws IOException {
        EntityDefinition entitydefinition = new EntityDefinition(
                EntityType.ERROR, stackTraceError.getSourceError().getId());
        return DiagnosticDataFactory.createStackTrace(stackTraceError.getKey(), stackTraceError.getDisplayName(), stackTraceError.getDescription(), ApplicationDiagnosticDataType.STACK_TRACE, new EntityDefinition[] { entitydefinition },
                stackTraceSerializer.serialize(stackTraceError.getStackTrace()));
    }

    private void collectNewErrors(Collection<ErrorRecord> collection,
                                  List<PendingRegistration> list, List<ApplicationDiagnosticData> list1, List<ErrorRecord> list2,
                                  List<ErrorRecord> list3) {
        boolean flag = AgentFlags.singleStep;
        int k = idsByKey.size();
        int i = 0;
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            if (k + i > registrationLimit) {
                if (!limitReached) {
                    logger.warn((new StringBuilder()).append(STRINGS[20]).append(
                            registrationLimit).append(STRINGS[19]).toString());
                }
                limitReached = true;
                reportLimitReached();
                if (!flag) {
                    return;
                }
            }
            ErrorRecord error = (ErrorRecord) iterator.next();
            try {
                if (error.getErrorType() == ErrorType.STACK_TRACE) {
                    list2.add(error);
                    if (flag)
                        list3.add(error);
                } else {
                    list3.add(error);
                }
                ErrorSignature signature = error.getSignature();
                String s = keysByError.get(signature);
                if (s == null) {
                    String s2 = error.getKey();
                    if (errorsByKey
                            .putIfAbsent(s2, signature) == null) {
                        if (error.getErrorType() == ErrorType.STACK_TRACE) {
                            list1.add(buildStackTraceData((StackTraceErrorInfo) error));
                            if (flag) {
                                list.add(createPendingError(error));
                            }
                        } else {
                            list.add(createPendingError(error));
                        }
                        i++;
                        if (logger.isDebugEnabled()) {
                            logger.debug((new StringBuilder()).append(STRINGS[17]).append(s2).append(STRINGS[18])
                                    .append(signature).toString());
                        }
                    }
                }
            } catch (IOException ioexception) {
            }
            if (flag) {
                return;
            }
        }

    }

    private void addCount(Map<Long, com.fenvetra.ee.util.spi.Counter> map, long l, int i) {
        com.fenvetra.ee.util.spi.Counter counter = map
                .get(l);
        if (counter == null) {
            counter = new com.fenvetra.ee.util.javaspecific.SimpleCounter(0);
            map.put(Long.valueOf(l), counter);
        }
        counter.addAndGet(i);
    }

    private void publishCounts(Map<Long, com.fenvetra.ee.util.spi.Counter> map) {
        boolean flag = AgentFlags.singleStep;
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorMetrics metrics = TransactionMonitorService3.getTransactionMonitor().getErrorMetrics();
        Long long1;
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            long1 = (Long) iterator.next();
            metrics.addErrorsForId(long1.longValue(), (
                map.get(long1)).get());
            if (logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append(STRINGS[21]).append(long1)
                        .append(" ").append(map.get(long1)).toString());
            if (flag)
                break;
        }
    }

    private com.fenvetra.ee.util.collections.MapListPair registerPending(List<PendingRegistration> list) {
        boolean flag = AgentFlags.singleStep;
        ArrayList arraylist = new ArrayList(list.size());
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            PendingRegistration pending = (PendingRegistration) iterator.next();
            arraylist.add(pending.data);
            if (flag) {
                break;
            }
        }

        com.fenvetra.ee.util.collections.MapListPair result = errorResolver.register(
                arraylist, logger);
        Map map = result.getMap();
        if (map != null) {
            for (Iterator iterator1 = list.iterator(); iterator1.hasNext();) {
                PendingRegistration pending = (PendingRegistration) iterator1.next();
                if (pending.code > 0) {
                    Long long1 = (Long) map.get(pending.data.getKey());
                    if (long1 != null) {
                        idsByCode.put(Integer.valueOf(pending.code),
                                new LongHolder(long1));
                    }
                }
                if (flag) {
                    break;
                }
            }

        }
        return result;
    }

    private void sendErrorEvents(List<ErrorRecord> list) {
        boolean flag = AgentFlags.singleStep;
        if (eventCounter.get() >= 5) {
            return;
        }
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ErrorRecord error = (ErrorRecord) iterator.next();
            if (error.isReportedAsError()) {
                if (eventCounter.incrementAndGet() > 5 && !flag) {
                    return;
                }
                long l = error.getId();
                if (l < 0L && !flag || getCounter(l).get() >= 1 && !flag) {
                    continue;
                }
                getCounter(l).incrementAndGet();
                AgentEventData agenteventdata = new AgentEventData(
                        Clock.now(), NotificationSeverity.ERROR,
                        EventType.APPLICATION_ERROR, null, "");
                StringBuilder stringbuilder = new StringBuilder("");
                appendErrorDetails(agenteventdata, stringbuilder, error);
                agenteventdata.setSummary(stringbuilder.toString());
                agentServices.publishEvent(agenteventdata);
            }
            if (flag) {
                break;
            }
        }

    }

    private com.fenvetra.ee.util.spi.Counter getCounter(long l) {
        com.fenvetra.ee.util.spi.Counter counter = perIdCounters
                .get(l);
        if (counter == null) {
            counter = new com.fenvetra.ee.util.javaspecific.SimpleCounter(0);
            perIdCounters.put(Long.valueOf(l), counter);
        }
        return counter;
    }

    private void appendErrorDetails(AgentEventData agenteventdata,
                                    StringBuilder stringbuilder, ErrorRecord error) {
        stringbuilder.append(error.getMessage());
        String s = error.getDetailValue().toString();
        agenteventdata.addErrorID(error.getId());
        agenteventdata.addEventDetail(error.getDetailName(), s);
    }

    void resetCounters() {
        boolean flag = AgentFlags.singleStep;
        if (eventCounter.get() == 0) {
            return;
        }
        if (logger.isDebugEnabled()) logger.debug((new StringBuilder())
                .append(STRINGS[22]).append(eventCounter).toString());
        eventCounter.set(0);
        com.fenvetra.ee.util.javaspecific.JavaSpecificIterator iterator = perIdCounters.keyIterator();
        do {
            if (!iterator.hasNext()) break;
            Long long1 = (Long) iterator.next();
            (perIdCounters
                    .get(long1)).set(0);
            if (flag) break;
        } while (true);
    }

    long getIdForCode(int i) {
        LongHolder id = idsByCode.get(Integer.valueOf(i));
        long l;
        if (id != null) l = id.getValue().longValue();
        else l = -1L;
        return l;
    }

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup
        createGroup(int i) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup codeCounter;
        codeCounter = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup(
                i,
                new com.fenvetra.ee.util.javaspecific.ActiveRequestMap<String, com.fenvetra.ee.util.spi.Counter>(),
                errorServices.getSettings());
        return codeCounter;
    }

    ErrorCollector(BlockingQueue<ErrorRecord> blockingqueue,
        IConfigurationChannel iconfigurationchannel,
        com.fenvetra.ee.agent.commonservices.CommonServices services, TransactionMonitor limits,
        com.fenvetra.ee.util.spi.EnvironmentInfo scheduler, HttpStatusCounter httpSettings) {
        this(blockingqueue, iconfigurationchannel, services, limits, scheduler,
                new ErrorRegistrationClient(iconfigurationchannel), httpSettings);
    }

    ErrorCollector(BlockingQueue<ErrorRecord> blockingqueue,
        IConfigurationChannel iconfigurationchannel,
        com.fenvetra.ee.agent.commonservices.CommonServices services, TransactionMonitor limits,
        com.fenvetra.ee.util.spi.EnvironmentInfo scheduler,
        ErrorRegistrationClient registrationClient, HttpStatusCounter httpSettings) {
        super();
        boolean flag = AgentFlags.singleStep;
        eventCounter = new com.fenvetra.ee.util.javaspecific.SimpleCounter(0);
        perIdCounters = new com.fenvetra.ee.util.javaspecific.ActiveRequestMap();
        logThreshold = 5;
        minSize = 1;
        idsByCode = new com.fenvetra.ee.util.javaspecific.ActiveRequestMap();
        pendingEntries = new ArrayList();
        registeredErrors = (com.fenvetra.ee.util.spi.LazyHolder) new com.fenvetra.ee.util.javaspecific.JavaLazyInit(
                new ArrayList());
        errorQueue = blockingqueue;
        configChannel = iconfigurationchannel;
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
            AgentFlags.singleStep = !flag;
    }

    static {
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
        return new String(chars).intern();
    }

    private final Serializer stackTraceSerializer;
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<ErrorSignature, String> keysByError;
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<String, ErrorSignature> errorsByKey;
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<String, LongHolder> idsByKey;
    private final com.fenvetra.ee.util.javaspecific.ConcurrentSet<ErrorSignature> suppressedErrors;
    private final com.fenvetra.ee.util.spi.Counter eventCounter;
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<Long, com.fenvetra.ee.util.spi.Counter> perIdCounters;
    private final int logThreshold;
    private final int minSize;
    private final com.fenvetra.ee.util.javaspecific.ActiveRequestMap<Integer, LongHolder> idsByCode;
    private final List<PendingRegistration> pendingEntries;
    private final List<ApplicationDiagnosticData> stackTraceData;
    private final List<ErrorRecord> stackTraceErrors;
    private final List<ErrorRecord> unresolvedErrors;
    private final BlockingQueue<ErrorRecord> errorQueue;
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
    private static volatile int registrationLimit;
    private static volatile boolean limitReached;
    private static volatile boolean initialLogged;
    public static final long SUPPRESSED_ID = -3L;
}
