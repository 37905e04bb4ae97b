/*
 * Acts as a front for the public transaction API, turning begin, end, property and exit-call
 * requests into calls on a TransactionTracker, an ExitCallTracker and a MethodRule that the
 * constructors build. The tracker is given the same DefaultTransactionMap that getNodeHolder
 * exposes and reset clears, and the ExitCallTracker works with the PatternRule held in contextMap.
 * The begin, end and property methods share one shape: reject empty input early, return null or
 * false when isDisabled() is true, delegate, and on any Throwable log it and return null or false,
 * so a failure inside the tracker never reaches the caller. Per-thread state (current transaction,
 * identifier store, thread context) is read from the monitor returned by
 * TransactionMonitorService3.getTransactionMonitor().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigurationProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Map;

public class NameRule extends ClassRule implements TransactionContext {
    /**
     * The two beginExternalCall overloads and endExternalCall forward to this helper unchanged; no
     * other method uses it.
     */
    private final MethodRule externalCallHelper;
    /**
     * The same instance is passed to the TransactionTracker, so clearing it in reset empties the
     * map the tracker works against; it is only assigned in the constructors.
     */
    private TransactionMap nodeHolder;
    private final TransactionTracker transactionManager;
    /**
     * Handed to the ExitCallTracker at construction; NameRule does not read it anywhere else.
     */
    private final com.fenvetra.ee.util.collections.ContextMap contextMap;
    private final ExitCallTracker exitCallTracker;
    /**
     * Assigned in the static block, which runs after the strings initializer because static
     * initializers run in text order.
     */
    private static final Logger logger;

    /**
     * Builds the helpers and gives the tracker the properties taken from configData.
     */
    public NameRule(IConfigManager configManager, com.fenvetra.ee.util.spi.EnvironmentInfo environmentInfo,
            com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData configData,
            ConfigurationProvider configurationProvider) {
        super();
        boolean flag = AgentFlags.stateFlag;
        this.contextMap = new PatternRule();
        this.externalCallHelper = new MethodRule();
        this.nodeHolder = new DefaultTransactionMap();
        // nodeHolder must be assigned before this line, because the tracker is given the field's
        // current value.
        this.transactionManager = new TransactionTracker(configManager, environmentInfo, configData.getProperties(), this.nodeHolder,
                configurationProvider);
        // contextMap must already be set here, because the exit-call tracker is given that same
        // instance.
        this.exitCallTracker = new ExitCallTracker(this.contextMap, configurationProvider);
        if (AgentFlags.toggleFlag) {
            AgentFlags.stateFlag = !flag;
        }
    }

    /**
     * Same wiring as the other constructor, except that the tracker gets an explicit segmentLength
     * and maxSegmentCount instead of the properties from configData.
     */
    public NameRule(IConfigManager configManager, com.fenvetra.ee.util.spi.EnvironmentInfo environmentInfo,
            int segmentLength, int maxSegmentCount, ConfigurationProvider configurationProvider) {
        super();
        boolean flag = AgentFlags.stateFlag;
        this.contextMap = new PatternRule();
        this.externalCallHelper = new MethodRule();
        this.nodeHolder = new DefaultTransactionMap();
        this.transactionManager = new TransactionTracker(configManager, environmentInfo, segmentLength,
                maxSegmentCount, this.nodeHolder, configurationProvider);
        this.exitCallTracker = new ExitCallTracker(this.contextMap, configurationProvider);
        if (flag) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    /**
     * Returns the field itself, so callers see the same map that reset() empties.
     */
    public TransactionMap getNodeHolder() {
        return this.nodeHolder;
    }

    @Override
    public void onDataCollected(com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent configChangeEvent) {
    }

    @Override
    public void onConfigChanged(com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData configData,
            IConfigManager configManager) {
    }

    @Override
    public void onBciEvent(com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEvent context) {
    }

    /**
     * Starting only resets, so calling start on an instance that is already in use discards the
     * tracker's state and the map's contents.
     */
    public void start() {
        reset();
    }

    @Override
    public int getActiveCount() {
        // Both counts come straight from the tracker and include whatever it has tracked since the
        // last reset.
        return this.transactionManager.getActiveCount();
    }

    @Override
    public int getCompletedCount() {
        return this.transactionManager.getCompletedCount();
    }

    /**
     * The exit-call methods below delegate to the ExitCallTracker, keyed by the event object the
     * caller passes.
     */
    public ExitCallContext2 addExitCall(Object event, ExitCallContext2 exitCall) {
        return this.exitCallTracker.addExitCall(event, exitCall);
    }

    public ExitCallContext2 removeExitCall(Object event, ExitCallContext2 exitCall) {
        return this.exitCallTracker.removeExitCall(event, exitCall);
    }

    public boolean isExitCallActive(Object event) {
        return this.exitCallTracker.isExitCallActive(event);
    }

    public ExitCallContext2 getExitCall(Object event) {
        return this.exitCallTracker.getExitCall(event);
    }

    public void setExitCallName(Object event, String name) {
        throw new UnsupportedOperationException();
    }

    public String getExitCallName(Object event) {
        throw new UnsupportedOperationException();
    }

    /**
     * Resets the tracker first and then empties the shared map it was built with.
     */
    public void reset() {
        this.transactionManager.reset();
        this.nodeHolder.clear();
    }

    public void shutdown() {
    }

    /**
     * Unlike the transaction methods, this neither checks isDisabled() nor catches failures from
     * the tracker.
     */
    public void setProperty(String name, String value) {
        this.transactionManager.addDetail(name, value);
    }

    /**
     * A null record, or a record without an exit-call context, is ignored without logging.
     */
    public void attachTransaction(TransactionContext5 record) {
        if (null != record && null != record.getExitCallContext()) {
            this.transactionManager.registerRoot(record);
        }
    }

    @Override
	public String beginExternalCall(Map<String, String> request, String target, boolean method) {
		return externalCallHelper.resolve(request, target, method);
	}

	@Override
	public String beginExternalCall(String request, String target, boolean method) {
		return externalCallHelper.resolve(request, target, method);
	}

	@Override
	public void endExternalCall(boolean response, String target) {
		externalCallHelper.finish(response, target);
	}

    /**
     * An empty name returns null after a debug message. Otherwise the tracker begins the
     * transaction with false as its last argument, whereas beginContinuingTransaction passes true
     * and first derives a missing identifier.
     */
    public String beginContinuingTransactionAndAddCurrentThread(String transactionName, String identifier) {
        if (StringUtils.isEmpty(transactionName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[17]);
            }
            return null;
        }
        try {
            if (isDisabled()) {
                return null;
            }
            return this.transactionManager.beginTransaction(transactionName, identifier, false);
        } catch (Throwable th) {
            logger.error(strings[18] + transactionName + strings[16] + strings[19] + identifier + "", th);
            return null;
        }
    }

    /**
     * A null exit point returns null after a debug message. Otherwise the tracker starts the
     * transaction from that exit point, with false as the flag.
     */
    public ExitCallContext2 beginContinuingTransactionFromExitPoint(ExitCallContext2 exitPoint) {
        if (exitPoint == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0]);
            }
            return null;
        }
        try {
            if (isDisabled()) {
                return null;
            }
            return this.transactionManager.startTransaction(exitPoint, false);
        } catch (Throwable th) {
            logger.error(strings[1] + exitPoint, th);
            return null;
        }
     }

    /**
     * Passes a null throwable, so no error is recorded before the transaction ends.
     */
    public boolean endContinuingTransactionAndRemoveCurrentThread() {
        return endContinuingTransactionAndRemoveCurrentThread(null);
    }

    /**
     * Goes through the checks in order and returns false at the first that fails: disabled, no
     * current transaction on the monitor, then no exit-call context on that transaction. Only when
     * all pass is the transaction ended.
     */
    public boolean endContinuingTransactionAndRemoveCurrentThread(Throwable throwable) {
        try {
            if (isDisabled()) {
                return false;
            }
            TransactionContext5 context = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
            if (context == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[13]);
                }
                return false;
            }
            ExitCallContext2 exitPoint = context.getExitCallContext();
            if (exitPoint == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[12]);
                }
                return false;
            }
            // The error is attached to the transaction before it is ended, so it is part of the
            // transaction's data when the tracker closes it.
            if (null != throwable) {
                ErrorRecord errorRecord = ErrorRecorder.createErrorInfo(throwable, null);
                context.acceptError(errorRecord);
            }
            // If the exit-call context is not a TransactionKey, the cast throws
            // ClassCastException, which the catch below turns into a logged error and false.
            return this.transactionManager.endTransaction((TransactionKey) exitPoint, false);
        } catch (Throwable th) {
            logger.error(strings[11], th);
            return false;
        }
    }

    /**
     * Returns null both when disabled and on failure. The originating end methods below treat that
     * null as having no transaction to end.
     */
    public String getUniqueIdentifierForTransaction() {
        try {
            if (isDisabled()) {
                return null;
            }
            return TransactionMonitorService3.getTransactionMonitor().getIdentifierStore().getIdentifier();
        } catch (Throwable th) {
            logger.error(strings[27], th);
            return null;
        }
    }

    /**
     * The empty check comes before the try block, so the IllegalArgumentException reaches the
     * caller instead of being turned into false.
     */
    public boolean setUniqueIdentifierForTransaction(String uniqueIdentifier) throws IllegalArgumentException {
        if (StringUtils.isEmpty(uniqueIdentifier)) {
            throw new IllegalArgumentException(strings[4] + uniqueIdentifier + strings[5]);
        }
        try {
            if (isDisabled()) {
                return false;
            }
            return TransactionMonitorService3.getTransactionMonitor().getIdentifierStore().setIdentifier(uniqueIdentifier);
        } catch (Throwable th) {
            logger.error(strings[3], th);
            return false;
        }
    }

    /**
     * An empty name is logged at info level without an isEnabled guard and returns false.
     * Otherwise the result comes from the tracker's startTransactionFromKey.
     */
    public boolean addCurrentThreadToTransaction(String transactionName, String identifier, Map<String, String> displayProperties) {
        if (StringUtils.isEmpty(transactionName)) {
            logger.info(strings[21]);
            return false;
        }
        try {
            if (isDisabled()) {
                return false;
            }
            return this.transactionManager.startTransactionFromKey(transactionName, identifier, displayProperties);
        } catch (Throwable th) {
            logger.error(strings[20] + transactionName + "", th);
            return false;
        }
    }

    /**
     * Hands the exit call, display name and properties to the tracker's startAsyncTransaction and
     * returns its result. A null exit call returns false.
     */
    public boolean addPropertiesToExitCall(ExitCallContext2 exitCall, String displayName, Map<String, String> displayProperties) {
        if (null == exitCall) {
            logger.info(strings[10]);
            return false;
        }
        try {
            if (isDisabled()) {
                return false;
            }
            return this.transactionManager.startAsyncTransaction(exitCall, displayName, displayProperties);
        } catch (Throwable th) {
            logger.error(strings[8] + displayName + strings[9] + exitCall + "", th);
            return false;
        }
    }

    /**
     * Passes a null name, so the tracker receives only the throwable.
     */
    public boolean removeCurrentThreadFromTransaction(Throwable throwable) {
        return removeCurrentThreadFromTransaction(null, throwable);
    }

    /**
     * Both name and throwable may be null; they are passed to the tracker unchanged.
     */
    public boolean removeCurrentThreadFromTransaction(String name, Throwable throwable) {
        try {
            if (isDisabled()) {
                return false;
            }
            return this.transactionManager.endTransactionWithError(name, throwable);
        } catch (Throwable th) {
            logger.error(strings[2], th);
            return false;
        }
    }

    /**
     * Returns false when disabled or on failure, and otherwise the tracker's result from
     * setExitDetail.
     */
    public boolean setActivityNameForCurrentThread(String uriName) {
        try {
            if (isDisabled()) {
                return false;
            }
            return this.transactionManager.setExitDetail(uriName);
        } catch (Throwable th) {
            logger.error(strings[31] + uriName + "", th);
            return false;
        }
    }

    /**
     * Returns false when disabled or on failure, and otherwise the result of the tracker's
     * addSnapshotProperty.
     */
    public boolean addPropertyForCurrentThread(String key, String value) {
        try {
            if (isDisabled()) {
                return false;
            }
            return this.transactionManager.addSnapshotProperty(key, value);
        } catch (Throwable th) {
            logger.error(strings[26], th);
            return false;
        }
    }

    /**
     * The map is handed whole to the tracker; false when disabled or on failure.
     */
    public boolean addPropertiesForCurrentThread(Map<String, String> key) {
        try {
            if (isDisabled()) {
                return false;
            }
            return this.transactionManager.addSnapshotProperties(key);
        } catch (Throwable th) {
            logger.error(strings[32], th);
            return false;
        }
    }

    public String extractTransactionHeaderFromJMSMessage(Object message) throws IllegalArgumentException {
        return null;
    }

    /**
     * An empty name returns null. An empty identifier is replaced by
     * StringUtils.toIdentifier(name), and if that gives null the call logs and returns null. The
     * tracker is called with true, unlike the AndAddCurrentThread variant.
     */
    public String beginContinuingTransaction(String name, String identifier) {
        if (StringUtils.isEmpty(name)) {
            logger.info(strings[30]);
            return null;
        }
        try {
            if (isDisabled()) {
                return null;
            }
            if (StringUtils.isEmpty(identifier)) {
                identifier = StringUtils.toIdentifier(name);
            }
            if (identifier == null) {
                logger.info(strings[28] + name);
                return null;
            }
            return this.transactionManager.beginTransaction(name, identifier, true);
        } catch (Throwable th) {
            // The identifier in this message is the derived one whenever it was replaced above.
            logger.error(strings[29] + name + strings[16] + strings[19] + identifier + "", th);
            return null;
        }
    }

    /**
     * Ends by name through endNamedTransaction with true.
     */
    public boolean endContinuingTransaction(String uriName) {
        if (StringUtils.isEmpty(uriName)) {
            logger.info(strings[14]);
            return false;
        }
        try {
            if (isDisabled()) {
                return false;
            }
            return this.transactionManager.endNamedTransaction(uriName, true);
        } catch (Throwable th) {
            logger.error(strings[15] + uriName + "", th);
            return false;
        }
    }

    /**
     * A null identifier throws before the try block, so the exception reaches the caller; an empty
     * but non-null identifier is accepted. An empty uri is replaced by a generated id, which is
     * then what both the tracker and the error message see.
     */
    public String beginOriginatingTransaction(String identifier, String uri) throws IllegalArgumentException {
        if (identifier == null) {
            throw new IllegalArgumentException(strings[23]);
        }
        try {
            if (isDisabled()) {
                return null;
            }
            if (StringUtils.isEmpty(uri)) {
                uri = com.fenvetra.ee.util.IdGenerator.generate();
            }
            return this.transactionManager.joinTransaction(identifier, uri, true);
        } catch (Throwable th) {
            logger.error(strings[22] + identifier + strings[16] + strings[19] + uri + "", th);
            return null;
        }
    }

    /**
     * Ends through endTransactionByName with true, the same flag beginOriginatingTransaction
     * passes to joinTransaction.
     */
    public boolean endOriginatingTransaction(String uriName) {
        if (StringUtils.isEmpty(uriName)) {
            logger.info(strings[24]);
            return false;
        }
        try {
            if (isDisabled()) {
                return false;
            }
            return this.transactionManager.endTransactionByName(uriName, true);
        } catch (Throwable th) {
            logger.error(strings[25] + uriName + "", th);
            return false;
        }
    }

    /**
     * Same steps as beginOriginatingTransaction, including the IllegalArgumentException for a null
     * identifier thrown outside the try, but joinTransaction gets false.
     */
    public String beginOriginatingTransactionAndAddCurrentThread(String identifier, String uri) {
        if (identifier == null) {
            throw new IllegalArgumentException(strings[23]);
        }
        try {
            if (isDisabled()) {
                return null;
            }
            if (StringUtils.isEmpty(uri)) {
                uri = com.fenvetra.ee.util.IdGenerator.generate();
            }
            return this.transactionManager.joinTransaction(identifier, uri, false);
        } catch (Throwable th) {
            logger.error(strings[33] + identifier + strings[16] + strings[19] + uri + "", th);
            return null;
        }
    }

    /**
     * The identifier comes from getUniqueIdentifierForTransaction, which makes its own disabled
     * check and catches its own failures. A null result is logged at info and gives false;
     * otherwise the tracker ends by that identifier with false, the flag
     * beginOriginatingTransactionAndAddCurrentThread passes.
     */
    public boolean endOriginatingTransactionAndRemoveCurrentThread() {
        try {
            if (isDisabled()) {
                return false;
            }
            String uuid = getUniqueIdentifierForTransaction();
            if (uuid == null) {
                logger.info(strings[7]);
                return false;
            }
            return this.transactionManager.endTransactionByName(uuid, false);
        } catch (Throwable th) {
            logger.error(strings[6], th);
            return false;
        }
    }

    /**
     * Looks up the identifier the same way as the no-argument overload, then passes it with the
     * name and throwable to endNamedTransactionWithError.
     */
    public boolean endOriginatingTransactionAndRemoveCurrentThread(String name, Throwable throwable) {
        try {
            if (isDisabled()) {
                return false;
            }
            String uuid = getUniqueIdentifierForTransaction();
            if (uuid == null) {
                logger.info(strings[7]);
                return false;
            }
            return this.transactionManager.endNamedTransactionWithError(uuid, false, name, throwable);
        } catch (Throwable th) {
            logger.error(strings[6], th);
            return false;
        }
    }

    /**
     * Package-private access to the class logger.
     */
    static Logger getLogger() {
        return logger;
    }

    /**
     * Message table indexed by the methods above; each entry passes through xorEncode and then
     * xorDecode while the class initializes.
     */
    private static final String[] strings = {
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode("")),
            xorDecode(xorEncode(""))
    };

    static {
        // The logger name goes through the same two-step decoding as the table entries.
        logger = Logger.getLogger(xorDecode(xorEncode("")));
    }

    // Prepares an encoded string table entry for decoding
    private static char[] xorEncode(String input) {
        // toCharArray gives a new array, so the later in-place decoding changes no String.
        char[] chars = input.toCharArray();
        // Only a one-character input is changed here, by XOR with 91; any other length is returned
        // as is.
        if (chars.length == 1) {
            chars[0] = (char) (91 ^ chars[0]);
        }
        return chars;
    }

    // Decodes an entry with a repeating five-value XOR key
    private static String xorDecode(char[] chars) {
        // Works in place on the array it receives, so the array returned by xorEncode is
        // overwritten.
        char[] result = chars;
        for (int i = 0, n = result.length; i < n; ++i) {
            // The key value is picked by i % 5; for example i = 7 gives 7 % 5 = 2, so that
            // character is XORed with 56.
            result[i] = (char) (result[i] ^ (i % 5 == 0 ? 68 : i % 5 == 1 ? 2 : i % 5 == 2 ? 56 : i % 5 == 3 ? 30 : 91));
        }
        // intern returns the pooled instance, so equal entries share one String object.
        return new String(result).intern();
    }

    /**
     * Reads the thread context from the monitor on every call rather than caching it.
     */
    public TransactionContext3 getCurrentContext() {
        return TransactionMonitorService3.getTransactionMonitor().getThreadContext();
    }

    /** The exit-call context a hand-off left on the object that carries the work (the monitor's table), taken off it. */
    public ExitCallContext getExitCallContext(Object invocationKey) {
        return TransactionMonitorService3.getTransactionMonitor().getExitCallContext(invocationKey);
    }

    /** Continues the exit call on the calling thread: the thread takes the context as the exit call it is inside of. */
    public ExitCallContext createContinuingExitCallContext(ExitCallContext exitCallContext) {
        // A null or completed context returns null and leaves the thread's context unchanged.
        if (exitCallContext == null || exitCallContext.isCompleted()) {
            return null;
        }
        TransactionContext3 thread = getCurrentContext();
        // Replaces the thread's exit call with the given object and returns that same object.
        thread.setExitCall(exitCallContext);
        return exitCallContext;
    }
}
