/*
 * Records outgoing calls as custom-type exit points with a fixed set of snapshot properties, and
 * adds the current transaction context to each call. The begin hook does nothing when AgentState
 * is suppressed or when there is no current transaction. Otherwise it passes the call to
 * AbstractExitPointInterceptor and then caches an exit-call name from the first argument. The base
 * class builds per-call state through createExitCallState and reads it back as ExitPointState in
 * captureExitCallState. From that state it fills in target name, sequence, an optional detail and
 * one constant pair.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class AkkaExitPointInterceptor extends AbstractExitPointInterceptor {
    private static final String displayName = DecodeString(EncodeString(""));
    private static final String description = DecodeString(EncodeString(""));
    /**
     * The id is the ordinal of this entry in the registry enum, so reordering that enum changes
     * the value returned here.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AkkaExitPointInterceptor.ordinal();
    /**
     * Indexes 0 to 2 form the trace message, 3 to 5 name the snapshot properties, and 6 and 7 are
     * the value and name of fixedProperty.
     */
    private static final String[] strings = new String[]{
        DecodeString(EncodeString("")),
        DecodeString(EncodeString("")),
        DecodeString(EncodeString("")),
        DecodeString(EncodeString("")),
        DecodeString(EncodeString("")),
        DecodeString(EncodeString("")),
        DecodeString(EncodeString("")),
        DecodeString(EncodeString(""))
    };
    /**
     * Static fields are set up in the order they appear, so this must come after strings; if it
     * were moved above, strings[7] would be read from a null array. The single instance is reused
     * in every snapshot array built below.
     */
    private static final NameValuePair fixedProperty = new NameValuePair(strings[7], strings[6]);
    private static Logger logger = Logger.getLogger(DecodeString(EncodeString("")));

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object onMethodBeginTracked(Object origin, String originClassName, String methodSignature, Object[] params, int agentCallId) {
        // The suppression check comes before the transaction lookup, so a suppressed call touches
        // no monitor state.
        if (AgentState.isSuppressed()) {
            return null;
        }
        TransactionContext5 tx = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        // Without a current transaction there is nothing to attach the exit call to. With trace
        // logging on, a new Exception is logged so its stack trace shows which caller reached this
        // point untracked.
        if (tx == null) {
            if (logger.isTraceEnabled()) {
                Exception e = new Exception();
                logger.trace(strings[2] + originClassName + strings[1] + methodSignature + strings[0], e);
                return null;
            }
            return null;
        }
        // The base class creates the trace first; the name is cached only afterwards. This assumes
        // params has at least one element, otherwise params[0] throws
        // ArrayIndexOutOfBoundsException.
        Object trace = super.onMethodBeginTracked(origin, originClassName, methodSignature, params, agentCallId);
        ExitCallNameCache.cacheExitCallName(params[0], tx);
        return trace;
    }

    @Override
    public void onMethodEndTracked(Object interceptTrace, Object origin, String originClassName, String methodSignature, Object[] params, Throwable throwable, Object returnedValue, int agentCallId) {
        // Applies the same suppression check as the begin hook, so a suppressed thread skips both
        // halves.
        if (AgentState.isSuppressed()) {
            return;
        }
        super.onMethodEndTracked(interceptTrace, origin, originClassName, methodSignature, params, throwable, returnedValue, agentCallId);
    }

    /**
     * Returns null, so no HTTP details are supplied for these calls.
     */
    protected HttpExitCallInfo getHttpExitCallInfo(Object origin, String originClassName, String methodSignature, Object[] parameters) {
        return null;
    }

    @Override
    protected boolean shouldTrackExitCall() {
        return true;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return true;
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 txCtx, AbstractExitPointInterceptor lastExitCall, Object origin, String originClassName, String methodSignature, Object[] params, int agentCallId) {
        // The state object made here is what captureExitCallState later casts back to
        // ExitPointState.
        return ExitPointState.create(this, origin);
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord state) {
        return true;
    }

    @Override
    protected boolean shouldCaptureEntry(int agentCallId) {
        // Returns false, so entry-state capture is declined for every call id; the empty
        // captureEntryState below matches this.
        return false;
    }

    @Override
    protected void captureEntryState(Object origin, String originClassName, String methodSignature, Object[] params, Throwable throwable, Object returnValue, TransactionContext5 context, int agentCallId) {
    }

    @Override
    protected boolean shouldCaptureExit(int agentCallNumber) {
        return false;
    }

    @Override
    protected void captureExitCallState(TransactionRecord state, Object origin, String originClassName, String methodSignature, Object[] params, Throwable throwable, Object returnValue, SnapshotExitCall snapshotExitCall) {
        // The cast relies on state having come from createExitCallState above; any other
        // TransactionRecord type would throw ClassCastException.
        ExitPointState exitState = (ExitPointState)state;
        NameValuePair[] snapshotProperties;
        // The detail is included only when it is non-null and compact mode is off. For example,
        // with detail "x" and compactMode true, the four-element array is built but not used, and
        // control falls through to the three-element array.
        if (exitState.getDetail() != null) {
            snapshotProperties = new NameValuePair[]{new NameValuePair(strings[4], exitState.getTargetName()), new NameValuePair(strings[5], String.valueOf(exitState.getSequence())), new NameValuePair(strings[3], exitState.getDetail()), fixedProperty};
            if (!AgentFlags.compactMode) {
                snapshotExitCall.setProperties(snapshotProperties);
                return;
            }
        }
        snapshotProperties = new NameValuePair[]{new NameValuePair(strings[4], exitState.getTargetName()), new NameValuePair(strings[5], String.valueOf(exitState.getSequence())), fixedProperty};
        snapshotExitCall.setProperties(snapshotProperties);
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object origin, String originClassName, String methodSignature, Object[] params, Throwable throwable, Object returnValue, ExitCallFrame exitCallStackEntry, TransactionRecord state) {
        // A fresh handler object is returned for every completed call; none is shared.
        return new ExitCall();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    /**
     * Only a one-character input is changed, by XOR with 9 on its single char; empty and longer
     * inputs are returned unchanged. The result is passed on to DecodeString.
     */
    private static char[] EncodeString(String str) {
        char[] stringChars = str.toCharArray();
        if (stringChars.length == 1) {
            stringChars[0] = (char) (stringChars[0] ^ 9);
            return stringChars;
        }
        return stringChars;
    }

    // XOR-decodes an embedded string constant.
    private static String DecodeString(char[] chars) {
        // The XOR key repeats every five positions, chosen by i % 5; a position with remainder 4
        // uses 9.
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0: {
                    chars[i] = (char) (chars[i] ^ 52);
                    break;
                }
                case 1: {
                    chars[i] = (char) (chars[i] ^ 50);
                    break;
                }
                case 2: {
                    chars[i] = (char) (chars[i] ^ 58);
                    break;
                }
                case 3: {
                    chars[i] = (char) (chars[i] ^ 68);
                    break;
                }
                default: {
                    chars[i] = (char) (chars[i] ^ 9);
                }
            }
        }
        // Interning means equal results from different calls share one String instance.
        return new String(chars).intern();
    }
}
