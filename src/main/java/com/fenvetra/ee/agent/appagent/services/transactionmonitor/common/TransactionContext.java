/*
 * Holds the per-request state of a monitored transaction: entry-point and business types, the
 * match rules and names gathered as entry points match, request data, payload, result, and flags
 * set by servlet interceptors. Each instance takes a sequence number from a static counter. At
 * creation it also captures its owner thread and the caller trace entry of the thread context that
 * the transaction monitor reports, which later links it to a previous context. Timeout scheduling
 * and purge reporting go through static TimeoutController and PurgeEventReporter objects created
 * lazily on first use. purgeWith records every purge, but when debug logging is off it writes a
 * warning only for every tenth purge across all contexts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExtraFieldsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestContextStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * DTO containing entry point type and list of match rules
 * satisfied by the current context along with that entrypoint's
 * names.
 */
public class TransactionContext extends StandardMonitorStrategy implements ExtraFieldsHolder, TransactionContext4 {

    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    /**
     * Temporary mark that only setFlagged changes; nothing else in this class reads it.
     */
    private boolean flagged = false;
    
    private final static long timeoutMillis = 60000L;

    /**
     * Warnings for purges are written when the shared counter is a multiple of this value; with
     * 10, purges 10, 20, 30 and so on are logged.
     */
    private final static long sampleInterval = 10L;

    /**
     * Static, so sequence numbers increase across every context created in the JVM rather than per
     * thread.
     */
    private final static SimpleCounter idCounter = new SimpleCounter(1);
    
    private TransactionEntryPointType entryPointType;

    private BusinessTransactionType businessTransactionType;

    /**
     * Kept parallel with matchedNames: within this class, addMatchRule is the only writer and
     * appends to both lists, so index i of each belongs together.
     */
    private final List<IMatchPointRule> matchRules = new ArrayList<IMatchPointRule>(2);

    private final List<String> matchedNames = new ArrayList<String>(2);

    private StackTraceElement[] stackTrace;

    private Map<String, String[]> parameters;

    private boolean finished;

    private long timestamp;

    private AbstractEntryPointInterceptor matchPoint;

    private Object attachment;

    private Object payload;

    private HttpRequestData requestInfo;

    private String path;

    private Object result;

    /**
     * Filled lazily by getConfiguration and returned unchanged by getCachedConfiguration, which
     * may therefore return null before the first lazy call.
     */
    private static EnvironmentInfo configuration;

    /**
     * Shared by all contexts and created on first use by initTimeoutController.
     */
    private static TimeoutController timeoutController;

    private static PurgeEventReporter purgeHandler;

    /**
     * Static purge count shared by all contexts; only purgeWith increments it, and only when debug
     * logging is off.
     */
    private static final com.fenvetra.ee.util.spi.LongCounter counter = new com.fenvetra.ee.util.javaspecific.SimpleLongCounter();

    /**
     * A sequence number.
     */
    private final int id;

    private boolean servlet;

    private ServletMatchRule servletRule;

    private boolean cleanedUp = false;

    /**
     * Leaves the entry-point and business types null and finished false; only the sequence number
     * is assigned.
     */
    public TransactionContext(){
        id = idCounter.incrementAndGet();
    }

    public TransactionContext(TransactionEntryPointType entryPointType, BusinessTransactionType businessTransactionType){
        this.entryPointType = entryPointType;
        this.businessTransactionType = businessTransactionType;
        this.finished = false;
        this.id = idCounter.incrementAndGet();
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public BusinessTransactionType getBusinessTransactionType() {
        return businessTransactionType;
    }

    /**
     * Appends to both lists together, keeping them aligned; the same rule or name added twice is
     * kept twice.
     */
    public void addMatchRule( IMatchPointRule matchRule, String matchedName ){
        this.matchRules.add(matchRule);
        this.matchedNames.add(matchedName);
    }

    /**
     * The stack trace for this context.
     *
     * @return the stack trace in this context
     */
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    /**
     * The initial stack trace of where we entered and caused this transaction
     * to be created in the first place.
     *
     * @param stackTrace array of stack elements representing where this context occurred
     */
    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    public List<IMatchPointRule> getMatchPointRules() {
        return matchRules;
    }

    public List<String> getPatterns() {
        return matchedNames;
    }

    public long getStartTime() {
        return timestamp;
    }

    public void setStartTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public AbstractEntryPointInterceptor getMatchPoint() {
        return matchPoint;
    }

    public void setMatchPoint(AbstractEntryPointInterceptor matchPoint) {
        this.matchPoint = matchPoint;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * True once addMatchRule has run at least once, even if the name passed was null.
     */
    public boolean hasMatchPoints(){
        return !this.matchedNames.isEmpty();
    }

    public Object getAttachment() {
        return this.attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public HttpRequestData getHttpRequest() {
        return requestInfo;
    }

    public void setHttpRequest(HttpRequestData requestInfo) {
        this.requestInfo = requestInfo;
    }

    public Map<String, String[]> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * exitCallFrame is inherited from StandardMonitorStrategy; the extra-field and info-point
     * methods below delegate to the same frame.
     */
    public ExitCallFrame getTransactionData() {
        return exitCallFrame;
    }

    @Override
    public void addExtraFields(List<ExtraField> segments) {
        exitCallFrame.addExtraFields(segments);
    }

    @Override
    public List<ExtraField> getExtraFields() {
        return exitCallFrame.getExtraFields();
    }

    @Override
    public void addInfoPoint(String snapshotId, int durationMs) {
        exitCallFrame.addInfoPoint(snapshotId, durationMs);
    }

    /**
     * The result's toString is only called when debug logging is on and the result is non-null.
     */
    public void setResult(Object result) {
        this.result = result;
        if (logger.isDebugEnabled() && result != null) {
            logger.debug(stringTable[13] + result.toString() + stringTable[14] + this.toString());
        }
    }

    public Object getResult() {
       return result;
    }

    /**
     * Fills gaps before handing off: the shared controller is created on first use, a null store
     * falls back to the monitor's context store, and a zero or negative timeout becomes the
     * monitor's default. For example, schedule(0, null) uses the default timeout with the current
     * store.
     */
    public void schedule(long timeoutMillis, RequestContextStore transactionContextStore) {
        if (timeoutController == null) {
            initTimeoutController();
        }
        if (transactionContextStore == null) {
            transactionContextStore = TransactionMonitorService3.getTransactionMonitor().getContextStore();
        }
        if (timeoutMillis <= 0) {
            timeoutMillis = TransactionMonitorService3.getTransactionMonitor().getDefaultTimeoutMillis();
        }
        timeoutController.schedule(this, transactionContextStore, timeoutMillis);
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[3] + this.toString() + stringTable[11] + Long.toString(timeoutMillis) + stringTable[12]);
        }
    }

    /**
     * Gets whether or not this TransactionContext is temporarily flagged.
     * @return true if flagged
     */
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Sets the status of TransactionContext temporary flagging.
     * @param flagged boolean flag
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Shorthand for purgeWith with no trace key.
     */
    public void purge(PurgeReason cause) {
        purgeWith(cause, null);
    }
    
    /**
     * Every purge is recorded before any logging. With debug logging on, the method returns after
     * the debug message, so the warn-sampling counter is not advanced. With debug off, calls 1 to
     * 9 log nothing and call 10 logs a warning.
     */
    public void purgeWith(PurgeReason cause, RequestContextKey trace) {
        if (purgeHandler == null) {
            initPurgeHandler();
        }

        // Record the details of this purge
        purgeHandler.recordPurge(this, trace, cause);
        // For debug level logging, just output the warning
        if(logger.isDebugEnabled()){
            logger.debug(describePurge(cause, this));
            return;
        }
        // For warn level logging, sample at a rate defined above
        if (counter.incrementAndGet() % sampleInterval == 0) {
            logger.warn(describePurge(cause, this));
        }
    }

    /**
     * Builds a message only for TIMEOUT and ABANDONED; any other cause, such as invalidAffinity,
     * returns null, and that null becomes the logged message.
     */
    private String describePurge(PurgeReason cause, TransactionContext purgedTC) {
        String msg = null;
        switch (cause) {
            case TIMEOUT: {
                msg = stringTable[3] + purgedTC.toString() + stringTable[0];
                break;
            }
            case ABANDONED: {
                msg = stringTable[2] + purgedTC.toString() + stringTable[1];
                break;
            }
            default:
                break;
        }
        return msg;
    }

    /**
     * Initialisation of the static Timeout Controller.
     * This is thread safe, as with most properly written singletons.
     */
    // The controller, for the thread contexts' correlation timeouts
    static TimeoutController getTimeoutController() {
        // Calls the synchronized initializer on every call, taking the class lock each time,
        // before returning the shared controller.
        initTimeoutController();
        return timeoutController;
    }

    /**
     * The null check inside the synchronized method ensures a single controller even when several
     * threads pass schedule's unsynchronized check at once.
     */
    private static synchronized void initTimeoutController() {
        if (timeoutController == null) {
            timeoutController = new TimeoutController();
        }
    }

    /**
     * Initialisation of the static Purge Handler.
     * This is thread safe, as with most properly written singletons.
     */
    private static synchronized void initPurgeHandler() {
        // Same pattern as initTimeoutController: the check under the class lock ensures only one
        // reporter is created.
        if (TransactionContext.purgeHandler == null) {
            TransactionContext.purgeHandler = new PurgeEventReporter();
        }
    }

    /**
     * Lazily obtains the environment info once per JVM.
     */
    private static EnvironmentInfo getConfiguration() {
        // Only the first call with a null field asks AgentConfiguration; later calls return the
        // stored scheduler.
        if (configuration == null) {
            configuration = AgentConfiguration.getScheduler();
        }
        return configuration;
    }

    public int getSequenceNumber() {
        return this.id;
    }

    public boolean isServlet() {
        return servlet;
    }

    public void setServlet(boolean servlet) {
        this.servlet = servlet;
    }

    public void setServletRule(ServletMatchRule rule) {
        this.servletRule = rule;
    }

    public ServletMatchRule getServletRule() {
        return this.servletRule;
    }

    /**
     * Appends each part only when it is present and ends with a closing brace. It always queries
     * the transaction monitor for the context store name, so it needs the monitor to be available.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(stringTable[8]);
        sb.append("");
        if (entryPointType != null) {
            sb.append(stringTable[7]).append(entryPointType);
        }
        if (matchRules != null && matchRules.size() > 0) {
            sb.append(stringTable[5]).append(matchRules);
        }
        if (matchedNames != null && matchedNames.size() > 0) {
            sb.append(stringTable[6]).append(matchedNames);
        }
        final RequestContextStore transactionStore = TransactionMonitorService3.getTransactionMonitor().getContextStore();
        if (transactionStore.getName() != null) {
            sb.append(stringTable[10]).append(transactionStore.getName()).append('\'');
        }
        // The finished state appears in the text only when it is true.
        if (finished) {
            sb.append(stringTable[4]).append(finished);
        }
        if (path != null) {
            sb.append(stringTable[9]).append(path).append('\'');
        }
        sb.append('}');
        return sb.toString();
    }

    public boolean isCleanedUp() {
        return cleanedUp;
    }

    public void setCleanedUp(boolean cleanedUp) {
        this.cleanedUp = cleanedUp;
    }

    /**
     * Unlike getCachedConfiguration, this triggers the lazy lookup when the field is still empty.
     */
    static EnvironmentInfo getStaticConfiguration(){
        return getConfiguration();
    }

    static EnvironmentInfo getCachedConfiguration(){
        return configuration;
    }

    /**
     * Message fragments read by describePurge, schedule, setResult and toString; the index numbers
     * are fixed by those call sites.
     */
    private final static String[] stringTable =
    {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
    };

    // Decodes the masked string constants of this class.
    private static char[] prepare(String value) {
        // A value of exactly one character has that character XORed with 0x13 first; longer values
        // pass through unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    /**
     * Same scheme as in ExpiringTransactionCache, but with this class's five keys, cycled by index
     * modulo 5, and an interned result.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /** Why a pending caller trace entry was dropped. */
    public enum PurgeReason {
        /**
         * describePurge has a message only for TIMEOUT and ABANDONED.
         */
        TIMEOUT, ABANDONED, invalidAffinity
    }

    // ---- the rest of the caller-trace-entry role (TransactionContext4)

    private final Thread ownerThread = Thread.currentThread();
    /**
     * Each context owns its own Properties, created empty with the instance.
     */
    private final Properties properties = new Properties();
    /**
     * Field initializers run in declaration order when the instance is constructed, so
     * previousState is captured on the creating thread before previousContext reads it. Both are
     * null when no transaction monitor exists.
     */
    private final TransactionContext3 previousState = TransactionMonitorService3.getTransactionMonitor() != null
            ? TransactionMonitorService3.getTransactionMonitor().getThreadContext() : null;
    private final TransactionContext4 previousContext = previousState != null ? previousState.getCallerTraceEntry() : null;
    private boolean suppressed;
    private boolean remoteCall;
    private boolean entryFound;
    private List exitCalls;

    public String getAssignedName() {
        // The first matched name, or null when no match has been added yet.
        return getPatterns().isEmpty() ? null : getPatterns().get(0);
    }

    /** How many entry points matched while the entry was pending. */
    public int getDepth() {
        // Counts matched names, so a name added twice counts twice.
        return getPatterns().size();
    }

    /**
     * Parameters are captured exactly when a parameter map has been set, even an empty one.
     */
    public boolean shouldCaptureParams() {
        return parameters != null;
    }

    /**
     * Simply the inverse of finished; a fresh context is pending.
     */
    public boolean isPending() {
        return !finished;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public boolean isRemoteCall() {
        return remoteCall;
    }

    public void setRemoteCall(boolean remoteCall) {
        this.remoteCall = remoteCall;
    }

    public boolean isEmpty() {
        // Only match names, the HTTP request and the payload count; a context holding just an
        // attachment, result or parameters is still empty.
        return !hasMatchPoints() && getHttpRequest() == null && payload == null;
    }

    public void setEntryFound(boolean entryFound) {
        this.entryFound = entryFound;
    }

    public boolean isEntryFound() {
        return entryFound;
    }

    /** The thread the entry was created on, when it is looked at from another one; null on its own thread. */
    public Object getAffinity() {
        // On the creating thread this returns null; any other thread calling it gets the creating
        // Thread object.
        return Thread.currentThread() == ownerThread ? null : ownerThread;
    }

    public Properties getProperties() {
        return properties;
    }

    public List getExitCalls() {
        return exitCalls;
    }

    public void setExitCalls(List exitCalls) {
        this.exitCalls = exitCalls;
    }

    public TransactionContext4 getPreviousContext() {
        return previousContext;
    }

    public TransactionContext3 getPreviousState() {
        return previousState;
    }

    // The servlet interceptors' members (http.servlet, http.request)
    private boolean ruleMatched;
    private boolean nested;
    private boolean asyncTracking;
    private boolean endPending;
    private Object requestObject;
    private Object responseObject;

    public boolean isRuleMatched() {
        return ruleMatched;
    }

    public void setRuleMatched(boolean ruleMatched) {
        this.ruleMatched = ruleMatched;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public void setAsyncTracking(boolean asyncTracking) {
        this.asyncTracking = asyncTracking;
    }

    public boolean isEndPending() {
        return endPending;
    }

    public void setEndPending(boolean endPending) {
        this.endPending = endPending;
    }

    public Object getRequestObject() {
        return requestObject;
    }

    public void setRequestObject(Object request) {
        this.requestObject = request;
    }

    public void setResponseObject(Object response) {
        this.responseObject = response;
    }

    /**
     * Returns whatever setResponseObject stored last, or null if it was never called.
     */
    public Object getResponseData() {
        return responseObject;
    }
}
