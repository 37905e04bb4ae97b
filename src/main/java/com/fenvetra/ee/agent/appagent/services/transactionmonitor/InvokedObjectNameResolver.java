/*
 * Names the invoked object of an EJB-style invocation for transaction naming. It reads the method
 * execution environment from the context, hands the invoked object to EjbNameResolver, and returns
 * null when there is no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InvokedClassNameResolver;
import org.apache.log4j.Logger;

import java.util.Map;

public class InvokedObjectNameResolver extends InvokedClassNameResolver {

    private static final Logger logger =
            Logger.getLogger(decodeString(""));

    public String resolveName(TransactionContext2 ctx, Map<String, String> note) {
        // The context must be an EjbInvocationContext; any other TransactionContext2 makes this
        // cast throw ClassCastException.
        EjbInvocationContext ejbctx = (EjbInvocationContext) ctx;
        MethodExecutionEnvironment env = ejbctx.getExecutionEnvironment();
        // With no invoked object the result is null, so the caller gets no name from this
        // resolver.
        if (env.getInvokedObject() != null) return describeInvokedObject(env.getInvokedObject());
        return null;
    }

    private String describeInvokedObject(Object ejb) {
        // The name comes entirely from EjbNameResolver.resolve.
        return EjbNameResolver.resolve(ejb);
    }

    // Reverses the XOR masking of the logger name.
    private static String decodeString(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 3;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
