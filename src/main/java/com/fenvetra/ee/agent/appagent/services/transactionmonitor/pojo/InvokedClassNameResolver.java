/*
 * Names a transaction by the class name of the invoked object alone, read through the EJB
 * invocation context; unlike ClassMethodNameResolver, it adds no method name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.Map;

public class InvokedClassNameResolver implements NamingScheme {

    public String resolveName(TransactionContext2 ctx, Map<String, String> props) {
        boolean rrdelta = AgentFlags.namingFlag;
        EjbInvocationContext iCtx = (EjbInvocationContext) ctx;
        MethodExecutionEnvironment invocationContext = iCtx.getExecutionEnvironment();
        // A null invoked object yields a null name; when the shared toggle flag is set, the naming
        // flag is replaced by the inverse of the value read on entry, which
        // ClassMethodNameResolver then reads.
        if (invocationContext.getInvokedObject() != null) {
            return ReflectionUtil.getClassName(invocationContext.getInvokedObject().getClass());
        } else {
            if (AgentFlags.toggleFlag) {
                AgentFlags.namingFlag = !rrdelta;
            }
            return null;
        }
    }
}
