/*
 * Turns an exit-call key into an ExitCallIdentity through a shared path. Subclasses implement
 * buildExitCall2 and call buildExitCallInfo with a key. That method runs the inherited
 * processExitCall against the current transaction record and copies the record's resulting fields
 * into a new identity. The processing hooks generateIdentifyingProperties and generateDisplayName
 * are routed to the abstract buildIdentifyingProperties and buildDisplayName, so subclasses only
 * supply properties and a name. Several inherited ExitCall operations throw or return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.agent.commonservices.EventThrottle;
import com.fenvetra.ee.controller.api.constants.EventType;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * Base {@link ExitCall} implementation that handles the common naming of exit-calls.
 *
 */
public abstract class AbstractExitCall extends AbstractExitCallProcessor implements ExitCall {
    private static final Logger logger;

    public static final String CACHE_KEY;
    /**
     * Five minutes in milliseconds, 5 × 60 × 1000 = 300,000, which checkAndWarn passes to the
     * event throttle.
     */
    private static final int WARNING_INTERVAL_MILLIS = 5 * 60 * 1000;

    /**
     * Source of the invoked object, class, method, parameters, exception and return value for
     * buildExitCallInfo. Only the MethodExecutionEnvironment constructor assigns it; the other two
     * constructors leave it null.
     */
    protected MethodExecutionEnvironment environment;

    private static final String[] STRINGS;

    static {
        // All string constants are built once at class initialization through toChars and decode,
        // and the methods below read them by STRINGS index.
        String[] strings = new String[7];
        CACHE_KEY = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        STRINGS = strings;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public abstract ExitCallIdentity buildExitCall2();

    public AbstractExitCall() {
    }

    public AbstractExitCall(TransactionMonitor context) {
        super(context, null);
    }

    public AbstractExitCall(MethodExecutionEnvironment environment) {
        super();
        this.environment = environment;
    }

    @Override
    public String getRuntimeValue(ExitCallProperty exitCallProperty, TransactionRecord record, Object invokedObject) {
        throw new UnsupportedOperationException(STRINGS[1]);
    }

    @Override
    public String[] newValueArray() {
        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[2]);
        }
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord record, Object element) {
        logger.trace(STRINGS[3]);
        return null;
    }

    /**
     * Returns null for a null key or when no transaction record is current. Otherwise the
     * superclass processes the call with the captured environment values and the key, and the
     * record is read back into a new identity.
     */
    protected ExitCallIdentity buildExitCallInfo(String key) {
        if (key == null) {
            return null;
        }

        TransactionRecord record = TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
        if (record != null) {
            super.processExitCall(environment.getInvokedObject(), environment.getClassName(), environment.getMethodName(),
                    environment.getParamValues(), environment.getThrownException(), environment.getReturnValue(), record,
                    key);

            // If processing marked the call as an overflow backend that is not registered, no
            // identity is returned. A registered overflow backend instead replaces the record's
            // name before the identity is built.
            if (record.getExitCallInfo() != null && record.getExitCallInfo().isOverflowBackend()) {
                if (!record.getExitCallInfo().isOverflowBackendRegistered()) {
                    return null;
                }

                record.setName(record.getExitCallInfo().getOverflowBackend());
            }

            ExitCallIdentity exitInfo = new ExitCallIdentity();
            // The URL comes from getName2 and the name from getDetail, both read after processing
            // and any overflow renaming.
            exitInfo.setUrl(record.getName2());
            exitInfo.setName(record.getDetail());
            exitInfo.setExitCallInfo(record.getExitCallInfo());

            return exitInfo;
        } else {
            // With no current record, the key is logged at error level and no identity is
            // produced.
            logger.error(STRINGS[0] + key);
            return null;
        }
    }

    /**
     * Warns only when the throttle's shouldReport allows an AGENT_EVENT for the 300,000 ms
     * interval. The reported event is prefixed with CACHE_KEY, while the log line carries the bare
     * message, which embeds the monitor's identifier.
     */
    public static void checkAndWarn() {
        EventThrottle throttle = TransactionMonitorService3.getTransactionMonitor().getCommonServices().getEventThrottle();
        if (throttle.shouldReport(EventType.AGENT_EVENT, WARNING_INTERVAL_MILLIS)) {
            String warning = STRINGS[6] + TransactionMonitorService3.getTransactionMonitor().getIdentifierStore().getIdentifier() + STRINGS[5];
            throttle.report(EventType.AGENT_EVENT, CACHE_KEY + warning);
            logger.warn(warning);
        }
    }

    /**
     * Ignores the invocation arguments, so subclass naming depends only on the two property maps.
     */
    @Override
    protected String generateDisplayName(Object obj, String className, String methodName, Object[] params, Throwable t,
                                         Object returnVal, TransactionRecord record,
                                         Map<String, String> identifyingProperties, Map<String, String> nonIdentifyingProperties) {
        return buildDisplayName(identifyingProperties, nonIdentifyingProperties);
    }

    /**
     * Passes only the record on; any exception from buildIdentifyingProperties propagates to the
     * caller.
     */
    @Override
    protected Map<String, String> generateIdentifyingProperties(Object obj, String className, String methodName,
                                                                Object[] params, Throwable t, Object returnVal, TransactionRecord record) throws Exception {
        return buildIdentifyingProperties(record);
    }

    /**
     * Builds properties to display for the current exit-call.
     *
     * @param record        the {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord}
     * @return properties to display for the current exit-call
     * @throws Exception if the properties could not be resolved for some reason
     */
    protected abstract Map<String, String> buildIdentifyingProperties(TransactionRecord record) throws Exception;

    /**
     * Builds a display name for the current exit-call.
     *
     * @param identifyingProperties identifying properties
     * @param nonIdentifyingProperties non-identifying properties
     * @return a display name for the current exit-call
     */
    protected abstract String buildDisplayName(Map<String, String> identifyingProperties, Map<String, String> nonIdentifyingProperties);

    /**
     * {@inheritDoc}
     */
    @Override
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportExit(Object obj, String className, String methodName, Object[] params, Throwable t,
                           Object returnVal, ExitCallFrame exitCallFrame, TransactionRecord record) {
        // Every call throws, so exits are not reported through this class.
        throw new RuntimeException(STRINGS[4]);
    }

    /**
     * A string longer than 55 characters is cut to its first 50. A 56-character string becomes 50
     * characters, while a 55-character string or null is returned unchanged.
     */
    public static String truncate(String s) {
        if ((s != null) && (s.length() > 50 + 5)) {
            return s.substring(0, 50);
        }

        return s;
    }

    /**
     * A one-character input is XORed with 0x45 here, and decode then XORs it again with the
     * index-0 key; longer inputs pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

    // Decodes an encoded string constant.
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its position modulo 5, so the key sequence
        // repeats every five characters. The result is interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
