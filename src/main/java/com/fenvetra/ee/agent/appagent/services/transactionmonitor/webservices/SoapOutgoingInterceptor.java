/*
 * Handles outgoing ESB calls at method entry by putting a transaction correlation header into a
 * payload taken from the call. captureEntryState looks up the gatherer configuration for the
 * current exit point's id and extracts the payload with TransactionDataExtractor. It then builds
 * the header from the transaction context and hands the payload and header to SoapHeaderHelper.
 * Exit capture is off and captureExitCallState is empty, so all the work happens on entry.
 * captureEntryState depends on the record made by createExitCallState being a CustomExitPoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import org.apache.log4j.Logger;

/**
 * ESB outgoing call interceptor.
 *
 */
public class SoapOutgoingInterceptor extends AbstractExitPointInterceptor {

    private static final String name = decode(encode(""));

    private static final String description = decode(encode(""));
    private static final Logger log;

    /**
     * Assigned in the static block at the end of the class, from the ordinal of
     * SOAPOutgoingInterceptor in the registry enum. Reordering that enum therefore changes this
     * id.
     */
    private static final int interceptorId;
    private static final String[] strings = {
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode("")),
            decode(encode(""))
    };


    @Override
    protected void captureEntryState(Object object, String className, String methodName, Object[] paramValues, Throwable thrown, Object retVal, TransactionContext5 txnCtx, int weavingInstance) {
        // The cast holds because createExitCallState, below, always builds a CustomExitPoint for
        // this interceptor.
        CustomExitPoint interceptorState = (CustomExitPoint) txnCtx.getRecord();

        // A null config means no gatherer is set up for this id. In that case nothing is extracted
        // and no header is added.
        MethodInvocationDataGathererConfig config= ConfigResolver.resolve(interceptorState.getId());
        // The debug lines dereference config and its transformer, so they are guarded by the same
        // null check.
        if (log.isDebugEnabled() && config != null) {
            log.debug(strings[5]);
            log.debug(strings[2] + config.getGathererType());
            log.debug(strings[3] + config.getPosition());
            log.debug(strings[2] + config.getObjectDataTransformer().getTransformerType());
        }
        if (config != null) {
            // The payload is chosen by the config: its gatherer type and position decide which of
            // object, parameters or return value is read.
            Object data = TransactionDataExtractor.extractValue(object, className, methodName, paramValues, retVal, config);
            if (log.isDebugEnabled()) {
                log.debug(strings[0] + data);
            }
            // The header is added only when extraction found a non-null payload.
            if (data != null) {
                // Any Throwable from building or adding the header is caught here, so it does not
                // propagate out of the entry capture.
                try {
                    log.debug(strings[1]);
                    // Lookup the transaction correlation header to add
                    String header = TransactionDefinitionSet.buildHeader(txnCtx, interceptorState);

                    // Add the correlation header to the data
                    SoapHeaderHelper.addHeader(data, strings[4], header);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    log.warn(strings[6], throwable);
                }
            }
        }
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 transactionContext3, AbstractExitPointInterceptor abstractExitPointInterceptor, Object object, String className, String methodName, Object[] values, int value) {
        // Builds the record with nulls for its second and third arguments and passes the int
        // through unchanged.
        return new CustomExitPoint(abstractExitPointInterceptor, null, null, value);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected boolean shouldTrackExitCall() {
        // Every call through this interceptor is tracked as an exit call, whatever its state.
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord transactionState) {
        return true;
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object object, String clazz, String methodName, Object[] paramValues, Throwable thrown, Object retVal, ExitCallFrame executionCtx, TransactionRecord interceptorState) {
        // A new handler is created for each call, so handlers share no state.
        return new EsbExitCallHandler();
    }

    @Override
    protected boolean shouldCaptureEntry(int weavingInstance) {
        // Entry is captured for every weaving instance; the header injection in captureEntryState
        // depends on this.
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int weavingInstance) {
        // Exit is never captured, which is why captureExitCallState can stay empty.
        return false;
    }

    @Override
    protected void captureExitCallState(TransactionRecord transactionState, Object object, String className, String methodName, Object[] paramValues, Throwable thrown, Object retVal, SnapshotExitCall exitCall) {
        /* not implemented */
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.ESB;
    }

    /**
     * Makes a mutable char array for decode. A one-character array is first XORed with 33.
     */
    private static char[] encode(String string) {
        char[] buffer = string.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 33;
        }
        return buffer;
    }

    /**
     * XORs each char in place with one of five keys picked by index modulo 5 (index 2 uses 'R'),
     * then interns the result.
     */
    private static String decode(char[] decoded) {
        for (int offset = 0, len = decoded.length; offset < len; offset++) {
            switch (offset % 5) {
                case 0:
                    decoded[offset] ^= 56;
                    break;
                case 1:
                    decoded[offset] ^= '@';
                    break;
                case 2:
                    decoded[offset] ^= 'R';
                    break;
                case 3:
                    decoded[offset] ^= '\"';
                    break;
                default:
                    decoded[offset] ^= 33;
            }
        }
        return new String(decoded).intern();
    }

    static {
        // This block comes last, so it runs after name, description and strings have been built.
        log = Logger.getLogger(decode(encode("")));
        interceptorId = FastInterceptorClassRegistry.Id.SOAPOutgoingInterceptor.ordinal();
    }
}
