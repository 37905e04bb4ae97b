/*
 * Adds a lazily resolved target class and target method name to an invocation context. Each getter
 * asks InvokedTargetResolver once, passing the execution environment and a logger built on this
 * class's log4j logger, and caches the result. reset clears both caches along with the base state,
 * so the next lookup resolves again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InvokedTargetResolver;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.apache.log4j.Logger;

public class ExitCallContext extends EjbInvocationContext {

    private static final Logger logger = Logger.getLogger(xorDecode("".toCharArray()));
    private static final AgentLogger agentLogger = new ConfigLogListener(logger);

    /**
     * Lazily resolved class of the invoked object
     */
    protected Class targetClass;

    /**
     * Lazily resolved name of the invoked object
     */
    protected String targetName;

    public Class getTargetClass() {
        // A null result leaves the field null, so if the resolver returns null it is called again
        // on every later get.
        if (null == targetClass) {
            this.targetClass = InvokedTargetResolver.getObjectClass(getExecutionEnvironment(), agentLogger);
        }
        return this.targetClass;
    }

    public String getTargetMethodName() {

        if (null == targetName) {
            this.targetName = InvokedTargetResolver.resolveMethodName(getExecutionEnvironment(), agentLogger);
        }

        return this.targetName;
    }

    @Override
    public void reset() {
        super.reset();

        // Cleared after super.reset so resolved values do not carry over to the context's next
        // use.
        this.targetClass = null;
        this.targetName = null;
    }

    private static String xorDecode(char[] val)
    {
        int len = val.length;
        for (int i = 0; i < len; i++)
        {
            val[i] ^= (i % 5 == 0 ? 89 : i % 5 == 1 ? 25 : i % 5 == 2 ? 77 : i % 5 == 3 ? 71 : (char)0x7c);
        }
        return new String(val).intern();
    }
}
