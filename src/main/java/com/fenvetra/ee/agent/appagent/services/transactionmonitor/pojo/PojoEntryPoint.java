/*
 * Base interceptor for POJO entry points. It claims an intercepted call only when the current
 * thread already has a transaction or a caller trace entry. It builds the invocation on the
 * thread's EjbInvocationContext, creating and registering one if none exists. When tracking ends,
 * it hands the transaction state to TransactionMethodDispatch to record the returned value.
 * Subclasses supply the name, description and interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

public abstract class PojoEntryPoint extends AbstractEntryPointInterceptor {

    /**
     * Handed to TransactionMethodDispatch in onEndTracking, so messages from that step are logged
     * under this logger.
     */
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    private static char[] toXorChars(String s) {
        return s.toCharArray();
    }

    // Decodes a string obfuscated with a five-character repeating XOR key.
    private static String xorDecode(char[] xorBytes) {
        for (int i = 0; i < xorBytes.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 71;
                    break;
            }
            xorBytes[i] = (char) (xorBytes[i] ^ key);
        }
        return new String(xorBytes).intern();
    }

    @Override
    public TransactionContext2 createEntryPoint(TransactionContext3 pCTX, Object instance, String className,
                                             String methodName, Object[] methodArgs,
                                             boolean isEntry, int startLineNumber) {

        // isEntry is ignored; every call goes through createTransaction the same way.
        return createTransaction(pCTX, instance, className, methodName, methodArgs, startLineNumber);
    }


    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 pCTX, Object instance, String className,
                                              String methodName, Object[] methodArgs,
                                              int startLineNumber) {
        // An existing context on pCTX is reused; otherwise a new one is registered on pCTX through
        // setEntryPoint before the invocation is created on it.
        EjbInvocationContext eCTX = (EjbInvocationContext) pCTX.getContext(EjbInvocationContext.class);
        if (eCTX == null) {
            eCTX = new EjbInvocationContext();
            pCTX.setEntryPoint(eCTX);
        }

        return eCTX.createInvocation(instance, className, methodName, methodArgs);
    }

    @Override
    protected void onEndTracking(TransactionContext3 pCTX, String returnType, TransactionContext2 txContext) {
        // returnType and txContext are not used; the value is taken from pCTX's transaction state.
        InvocationContext pojoCTX = pCTX.getTransactionState();
        TransactionMethodDispatch.recordReturnedValue(pCTX.getTransaction(), logger, pojoCTX);
    }

    @Override
    protected boolean matchesInterceptedCall(Object instance, String className, String methodName, Object[] methodArgs) {
        // Matching depends only on the thread's context, never on the instance, class, method or
        // arguments.
        TransactionContext3 pCTX = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
        if (pCTX.getTransaction() != null || pCTX.getCallerTraceEntry() != null) {
            return true;
        }
        return false;
    }


    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public int getPriority() {
        // The base priority for POJO entry points; LocalPojoEntryPoint subtracts one from it.
        return 9900;
    }
}
