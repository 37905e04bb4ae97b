/*
 * Tracks outgoing Thrift calls as exit calls. createExitCallState creates a RemoteEndpointIdentity
 * for the given interceptor unless a node property is set. Every handler request returns one
 * shared RemotingExitPointDelegate. When exit call state is captured, the intercepted class is
 * registered with the snapshot manager as a THRIFT call type, and the delegate's identifying pairs
 * are copied onto the snapshot exit call. Both entry and exit capture flags are false, and
 * captureEntryState does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RemoteEndpointIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class ThriftExitPointInterceptor extends AbstractExitPointInterceptor {
    /**
     * Assigned in the static block further down, after the fields declared above it.
     */
    private static final Logger logger10;
    private static final String name = decode(encode("")).intern();
    private static final String description = decode(encode("")).intern();
    /**
     * Singleton delegate shared by all instances. It is both the handler returned by
     * createExitCallHandler and the source of the snapshot properties.
     */
    private static final RemotingExitPointDelegate defaultResult = RemotingExitPointDelegate.getInstance();
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftExitPointInterceptor.ordinal();

    @Override
    protected boolean shouldTrackExitCall() {
        return true;
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 prevCtx,
                                                    AbstractExitPointInterceptor interceptor, Object object, String className,
                                                    String methodName, Object[] arguments, int classfileVersion) {
        // Any non-null value of this node property turns off state creation, whatever its content.
        if (TransactionMonitorService3.getTransactionMonitor().getConfigManager().getNodeProperty(strings[0]) != null) {
            return null;
        }
        // The state is tied to the interceptor passed in, which need not be this instance.
        return new RemoteEndpointIdentity(interceptor);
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
    protected boolean requiresExitCallTracking(TransactionRecord oldTransactionState) {
        // Tracking is required whatever the previous state.
        return true;
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object object, String className, String methodName,
                                                        Object[] arguments, Throwable exception, Object returnVal, ExitCallFrame exitCall, TransactionRecord exitCallData) {
        // The arguments are ignored; every call returns the same delegate.
        return defaultResult;
    }

    @Override
    protected boolean shouldCaptureEntry(int classfileVersion) {
        // Both capture flags are false for every classfile version.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int classfileVersion) {
        return false;
    }

    @Override
    protected void captureEntryState(Object object, String className, String methodName, Object[] arguments,
                                     Throwable exception, Object returnVal, TransactionContext5 tCtxImpl,
                                     int classFileVersion) {


    }

    @Override
    protected void captureExitCallState(TransactionRecord exitCall, Object object, String className,
                                        String methodName, Object[] arguments, Throwable exception,
                                        Object returnVal, SnapshotExitCall snapshotExitCall) {
        // The display name is strings[1] followed by the class name with '$' turned into '.', so
        // com.x.Outer$Inner becomes com.x.Outer.Inner after the prefix.
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(className, CallType.THRIFT, strings[1] +
                className.replace('$', '.'));

        // The properties come from the shared delegate, not from this call's arguments or result.
        snapshotExitCall.setProperties(defaultResult.getIdentifyingPairs());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }





    /**
     * In-place XOR with five keys cycled by index mod 5; for example index 4 uses key 80. The
     * interned result lets equal names share one instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 76;
                    break;
                case 1:
                    c ^= 2;
                    break;
                case 2:
                    c ^= 96;
                    break;
                case 3:
                    c ^= 41;
                    break;
                default:
                    c ^= 80;
                    break;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-character string changes: it is XORed with 80.
     */
    private static char[] encode(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 80;
        return chars;
    }

    static {
        // Runs after name, description, defaultResult and interceptorId are set, and before
        // strings, which is declared below.
        logger10 = Logger.getLogger(decode(encode("")));
    }

    /**
     * Index 0 names the node property checked in createExitCallState, and index 1 is the prefix
     * for the call-type display name.
     */
    private static final String[] strings = new String[]{
            decode(encode("")),
            decode(encode(""))
    };
}
