/*
 * Tracks a Thrift entry-point call through AbstractInterceptor, gated by a static ReentrancyGuard.
 * Calls match only while the guard is marked; clearGuard marks it, and onMethodEndTracked clears
 * the current transaction and then resets the guard. Before passing entry binding to the
 * superclass, it registers the client method with the snapshot manager as a THRIFT call type.
 * hasNoCallerState reports a caller-less context when the transaction payload is a
 * ThriftBinaryProtocolCorrelationReaderInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.constants.CallType;
import org.apache.log4j.Logger;

public class ThriftInterceptor extends AbstractInterceptor {

    /**
     * This is the ordinal of ThriftEntryPointInterceptor in FastInterceptorClassRegistry.Id, so
     * reordering that enum's constants changes the id.
     */
    private static final int interceptorId;
    private final static String name;
    private final static String[] strings;
    /**
     * Static, so every ThriftInterceptor instance shares one guard.
     */
    private static final ReentrancyGuard guard;
    private static final Logger logger;

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * @return true if this call should be tracked, which is the case while the guard is marked.
     */
    @Override
    protected boolean matchesInterceptedCall(Object object, String className, String methodName, Object[] params) {

       // Ignores the object, class, method and parameters; the answer depends only on the guard.
       return guard.isMarked();
    }

    @Override
    protected boolean isEnabled() {
        // Always true, independent of BinaryRemotingInstrumentor.enabled.
        return true;
    }

    @Override
    protected void bindEntryPoint(TransactionContext3 transactionContext, String clientMethodName, TransactionContext2 tcContext) {

        // Registers the call type before delegating, using the display text strings[0] followed by
        // the method name.
        TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(clientMethodName, CallType.THRIFT, strings[0] + clientMethodName);
        super.bindEntryPoint(transactionContext, clientMethodName, tcContext);
    }

    @Override
    public void onMethodEndTracked(Object object, Object returnValue, String className, String methodName,
                                   Object[] params, Throwable throwable, Object state, int elapsedTimeInMusec) {
        try{

            super.onMethodEndTracked(object, returnValue, className, methodName, params, throwable, state, elapsedTimeInMusec);
        } finally {
            // The finally block runs even when the superclass throws. A marked guard therefore
            // always leads to clearing the current transaction, and the guard is reset on every
            // path.
            if(guard.isMarked()){
                TransactionMonitorService3.getTransactionMonitor().clearCurrentTransaction();

                if(logger.isDebugEnabled()){
                    logger.debug(strings[1]);
                }
            }
            guard.reset();
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return strings[2];
    }

    public static void clearGuard() {
       // Marks the guard, so matchesInterceptedCall returns true until onMethodEndTracked resets
       // it.
       guard.mark();
    }

    @Override
    public boolean hasNoCallerState(TransactionContext4 currentTransactionContext, int correlationType){
        Object optionalBinaryCorrelater = currentTransactionContext.getPayload();

        // Only the payload decides the result: a null payload, or a payload of any other type,
        // gives false.
        return optionalBinaryCorrelater != null && optionalBinaryCorrelater instanceof ThriftBinaryProtocolCorrelationReaderInterceptor;
    }

    // Splits an obfuscated literal into characters; a single character gets its own key.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // A lone character gets 80 here and 41 at index 0 in decode, which is 121 overall.
            chars[0] ^= 0x50;
        }
        return chars;
    }

    // Restores an obfuscated literal with a five-step xor key.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles every five characters; for example, index 6 gives 6 % 5 = 1 and key
            // 64.
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] values = new String[3];
        name = decode(toChars(""));
        values[0] = decode(toChars(""));
        values[1] = decode(toChars(""));
        values[2] = decode(toChars(""));
        strings = values;
        interceptorId = FastInterceptorClassRegistry.Id.ThriftEntryPointInterceptor.ordinal();
        logger = Logger.getLogger(decode(toChars("")));
        guard = new ReentrancyGuard(null);
    }
}
