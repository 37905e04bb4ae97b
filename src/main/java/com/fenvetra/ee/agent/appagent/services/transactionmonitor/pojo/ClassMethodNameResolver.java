/*
 * Names a transaction as the invoked object's class name, as ReflectionUtil renders it, joined by
 * a dot to the invoked method's name, both read from the EJB invocation context's execution
 * environment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.util.Map;

public class ClassMethodNameResolver implements NamingScheme {

    public String resolveName(TransactionContext2 ctx, Map<String, String> props) {
       boolean ne = AgentFlags.namingFlag;
        // The cast throws ClassCastException for any other context type.
        EjbInvocationContext iCtx = (EjbInvocationContext) ctx;
        MethodExecutionEnvironment invocationContext = iCtx.getExecutionEnvironment();
        if (invocationContext.getInvokedObject() != null) {
            return ReflectionUtil.getClassName(invocationContext.getInvokedObject().getClass()) + '.' + invocationContext.getMethodName();
        } else {
            // With no invoked object the name is null, and if the naming flag was set on entry the
            // shared toggle flag is flipped first.
            if (ne) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
            }
            return null;
        }
    }
}
