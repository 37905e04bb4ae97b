/*
 * Tracks a message-channel call as a custom exit point and writes a correlation header into the
 * outgoing message. createExitCallState first filters out invoked objects whose class does not fit
 * the resolved target. For accepted calls, captureEntryState builds the header from the current
 * transaction and stores it in the message's header map through reflection. Only the entry side
 * captures data. At exit the snapshot is named from the transaction record, and every call is
 * handed to the same shared custom exit handler. Failures while injecting the header are logged
 * and never reach the intercepted method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class SpringIntegrationChannelExitInterceptor extends AbstractExitPointInterceptor {

    private static final Logger LOG = Logger.getLogger(decode(toChars("")));
    private static final String DESCRIPTION = decode(toChars(""));
    private static final String NAME = decode(toChars(""));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationMessageChannelExitInterceptor.ordinal();
    /**
     * The signature used for the reflective header call in captureEntryState: two arguments, both
     * typed Object.
     */
    private static final Class[] ARGUMENT_TYPES = new Class[]{Object.class, Object.class};
    private static final String ENCODED_STRINGS[] = new String[]{decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    @Override
    protected TransactionRecord createExitCallState(final TransactionContext3 exitCall, 
                                                    final AbstractExitPointInterceptor methodInterceptorContext,
                                                    final  Object invokedObject,
                                                    final String invokedObjectClassName,
                                                    final String signature,
                                                    final Object[] paramValues,
                                                    final int transactionDataIndex) {

        // invokedObject must be non-null here. A class name containing the marker string is
        // rejected outright, and when a target class was resolved the invoked object must also be
        // an instance of it; a null target class skips that second test. Returning null declines
        // to create exit call state for this call.
        final Class invokedObjectClass = invokedObject.getClass();
        final Class targetClass = ClassNameResolver.resolveClass(invokedObject, LOG);

        boolean isTargetClassInvalid = invokedObjectClass.getName().contains(ENCODED_STRINGS[0]) ||
                (targetClass != null && !targetClass.isAssignableFrom(invokedObject.getClass()));

        if (isTargetClassInvalid) { return null; }

        return new TransactionRecord(methodInterceptorContext);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean shouldTrackExitCall() {
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(final TransactionRecord context) {
        return true;
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(final Object invokedObject,
        final String invokedObjectClassName, final String signature, final Object[] paramValues,
        final Throwable exceptionThrown, final Object returnValue, final ExitCallFrame exitCommand,
                                                        final TransactionRecord transactionRecord) {

        // The same shared handler is returned regardless of the call's arguments, result or
        // exception.
        return CustomExitPointInterceptor2.getInstance();
    }

    @Override
    protected boolean shouldCaptureEntry(int transactionDataIndex) {
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int transactionDataIndex) {
        // Exit capture is switched off; all header work is done once per call by
        // captureEntryState.
        return false;
    }

    @Override
    protected void captureEntryState(final Object invokedObject,
        final String invokedObjectClassName, final String signature, final Object[] paramValues,
        final Throwable exceptionThrown, final Object returnValue, final TransactionContext5 transaction,
        int transactionDataIndex) {

        // Declared outside the try so the error log in the catch can show whatever header was
        // built before the failure, or null if building it failed.
        String exitTransactionCorrelationHeader = null;

        try {
            if (null != transaction) {
                // With a transaction, the header comes from the transaction's exit call context
                // plus a fixed suffix. Without one, the no-correlation header is used instead, so
                // a header value exists in both cases.
                exitTransactionCorrelationHeader = TransactionDefinitionSet.appendExitPoint(transaction, transaction.getExitCallContext());
                exitTransactionCorrelationHeader += ENCODED_STRINGS[2];
            } else {
                exitTransactionCorrelationHeader = TransactionDefinitionSet.getNoCorrelationHeader();
            }

            // The first argument is taken as the message, so paramValues must hold at least one
            // element. A null message, a null header object or a null header map each skip
            // injection without logging.
            Object message = paramValues[0];

            if (null != message) {

                Object messageHeader = ReflectionUtil.invokeMethod(message, ENCODED_STRINGS[6]);

                if (null != messageHeader) {

                    // The header map is read from a field of the header object rather than through
                    // a method. It is then written with a two-argument call carrying the header
                    // key and the correlation value.
                    Object headers = ReflectionUtil.getFieldValue(messageHeader, ENCODED_STRINGS[1]);

                    if (null != headers) {
                        ReflectionUtil.invokeMethod(headers, ENCODED_STRINGS[5], ARGUMENT_TYPES,
                            new Object[]{ENCODED_STRINGS[4], exitTransactionCorrelationHeader});
                    }
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(ENCODED_STRINGS[7] + exitTransactionCorrelationHeader);
            }
        } catch (Throwable t) {
            LOG.error(ENCODED_STRINGS[3] + exitTransactionCorrelationHeader + "", t);
        }

    }

    @Override
    protected void captureExitCallState(TransactionRecord exitCallExit,
        final Object invokedObject, final String invokedObjectClassName, final String signature,
        final Object[] paramValues, final Throwable exceptionThrown, final Object returnValue,
        SnapshotExitCall exitCall) {

        TransactionRecord exitCallEntry = exitCallExit;
        // The record's display name serves as both the detail string and the exit point name of
        // the snapshot.
        exitCall.setDetailString(exitCallEntry.getDisplayName()); 
        exitCall.setExitPointName(exitCallEntry.getDisplayName());

    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    // First step of the string constant cipher: a single character is pre-masked.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    // XOR-decodes a string constant with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
