/*
 * Reports a JMS exit point to the transaction monitor and writes a correlation header onto the
 * first argument of the intercepted call. beforeExecute checks the shared monitor first. When
 * monitoring is off, it still writes a no-correlation header, and the superclass flow runs only if
 * AgentFlags.continueProcessing is set. The overrides give the superclass a JmsExitCall built
 * around this interceptor, the JMS exit type, and snapshot detail text read from that same first
 * argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsDestinationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsExitCall;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class JmsExitPointInterceptor extends AbstractExitCallMonitor
{
    /**
     * This runs during class initialization. Every string in this class goes through
     * stringToCharArray and then charArrayToString.
     */
    static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray("")));
    /**
     * The debug level is read once, when the instance is built, so a later change to the logger
     * level does not reach an existing interceptor.
     */
    boolean debugEnabled2 = logger.isDebugEnabled();

    public static final String name = charArrayToString(stringToCharArray(""));
    private static final String description = charArrayToString(stringToCharArray(""));
    /**
     * Entries 1 and 6 are used as method names for reflective calls, and entry 3 as the key passed
     * with the header. The rest are log text.
     */
    private static final String[] strings = new String[7];

    static
    {
        strings[0] = charArrayToString(stringToCharArray(""));
        strings[1] = charArrayToString(stringToCharArray(""));
        strings[2] = charArrayToString(stringToCharArray(""));
        strings[3] = charArrayToString(stringToCharArray(""));
        strings[4] = charArrayToString(stringToCharArray(""));
        strings[5] = charArrayToString(stringToCharArray(""));
        strings[6] = charArrayToString(stringToCharArray(""));

    }

    @Override
    public void beforeExecute(MethodExecutionEnvironment env)
    {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();

        // When monitoring is off there is no transaction context. Passing null makes
        // injectCorrelation write the no-correlation header instead of building one.
        if (!monitor.isEnabled())
        {
            injectCorrelation(env, (TransactionContext5)null);
            if (!AgentFlags.continueProcessing)
                return;
        }
        super.beforeExecute(env);
    }

    /** The slot the transaction monitor's exit-call monitors share. */
    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    @Override
    protected boolean isEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailedEnabled()
    {
        return true;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment env, ExitCallFrame metadata)
    {
        return new JmsExitCall(env, new JmsDestinationInfo(this));
    }

    @Override
    protected boolean isEntryPoint()
    {
        return true;
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment env, TransactionContext5 txContext)
    {
        try
        {
            if (debugEnabled2)
                logger.debug(strings[5] + env);

            // A null invoked object means there is no instance to work on, so no header is
            // written.
            if (env.getInvokedObject() == null)
                return;

            // An empty parameter array throws here, and the catch below handles it.
            Object waypoint = env.getParamValues()[0];

            // figure out the correlation header
            String corrHeader = (txContext != null) ? TransactionDefinitionSet.buildHeader(txContext,
                    getExitPointType(), txContext.getGuid(), txContext.getExitCallCount(), false,
                    txContext.getCorrelationSettings()) : TransactionDefinitionSet
                    .getNoCorrelationHeader();

            // Calls the (String, Object) method named by strings[6] on the argument, passing
            // strings[3] and the header.
            ReflectionUtil.invokeMethod(waypoint, strings[6],
                    ReflectionConstants.STRING_OBJECT_PARAMS, new Object[]{strings[3], corrHeader});

            if (debugEnabled2)
                logger.debug(strings[4] + corrHeader + "");
        }
        catch (Exception e)
        {
        	// Every failure is reported and swallowed, so the intercepted call carries on.
        	e.printStackTrace();
            logger.warn(strings[2], e);
        }
    }

    @Override
    protected void handleSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exit)
    {
        try
        {
            // The result is cast to String; any other type throws and only logs a warning.
            Object textMsg = ReflectionUtil.invokeMethod(env.getParamValues()[0],
                    strings[1]);
            exit.setDetailString((String)textMsg);
        }
        catch (Exception e)
        {
            logger.warn(strings[0], e);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return name;
    }

    private static char[] stringToCharArray(String encStr)
    {
        char[] encChars = encStr.toCharArray();
        // Only a one-character input gets this extra XOR with 0x71. Combined with the 0x1a applied
        // at index 0 below, that character ends up XORed with 0x6b.
        if (encChars.length == 1)
            encChars[0] = (char)(encChars[0] ^ 0x71);
        return encChars;
    }

    // XOR with a repeating five-character key
    private static String charArrayToString(char[] encChars)
    {
        // The key byte is chosen by i % 5. For example, index 7 uses 0x6e and index 10 wraps back
        // to 0x1a. The array is changed in place.
        for (int i = 0, n = encChars.length; i < n; i++)
            encChars[i] = (char)(encChars[i] ^ ((i % 5) == 0 ? 0x1a : (i % 5) == 1 ? 0x72
                    : (i % 5) == 2 ? 0x6e : (i % 5) == 3 ? 0x5 : 0x71));
        return new String(encChars).intern();
    }

}
