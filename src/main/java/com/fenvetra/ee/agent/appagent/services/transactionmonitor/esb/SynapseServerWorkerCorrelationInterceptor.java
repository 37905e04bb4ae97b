/*
 * Correlates incoming work with an upstream transaction before the intercepted method runs, and
 * clears that correlation afterwards. The begin hook reads a context field from the invoked object
 * and switches to that context when its class name contains strings[2]. It then reads a header
 * field from whichever object it chose. If the header is a String and transport correlation is
 * enabled on the monitor, the header is handed to monitor.correlate, and the outcome becomes the
 * begin token.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class SynapseServerWorkerCorrelationInterceptor extends AbstractBciInterceptor
{
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseServerWorkerCorrelationInterceptor
            .ordinal();
    private static final String name;
    private static final String description;

    private static final Logger logger = Logger.getLogger(decode(decodeChars("")));
    /**
     * The monitor is taken from the shared monitor service when the instance is created.
     */
    private final TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
    private static final String[] strings = {decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars(""))};

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedClassName,
            String methodName, Object[] arguments, int index)
    {
        boolean correlated = false;
        if (invokedObject != null)
        {
            try
            {
                Object synapseProcessingContext = ReflectionUtil.getFieldValue(invokedObject,
                        strings[1]);
                if (synapseProcessingContext != null)
                {
                    // Reassigning the parameter only changes where the header is read from. For
                    // example, if the context's class name contains strings[2], field strings[4]
                    // is read from the context; otherwise it is read from the invoked object.
                    if (ReflectionUtil.getClassName(synapseProcessingContext)
                            .contains(strings[2]))
                        invokedObject = synapseProcessingContext;
                    Object corrHeader = ReflectionUtil.getFieldValue(invokedObject,
                            strings[4]);
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(strings[3] + corrHeader);
                    }
                    // The flag is checked last, so the header is still read and logged when
                    // correlation is disabled.
                    if (corrHeader != null && corrHeader instanceof String && monitor.isAxis2TransportCorrelationEnabled())
                        correlated = monitor.correlate((String)corrHeader);
                }
            }
            catch (ReflectionException2 re)
            {
                // Reflection failures are logged only at debug level and leave correlated false.
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[0], re);
                }
            }
        }
        // A Byte 1 token marks a successful correlation. Null covers every other case: no object,
        // no context, no String header, the flag off, or correlate returning false.
        return (correlated ? (byte)1 : null);
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object retValue, String invokedClassName,
            String methodName, Object[] arguments, Throwable thrownException, Object beginToken,
            int interceptorIndex)
    {
        if (invokedObject != null)
        {
            // This runs for every non-null invoked object without checking the begin token, so the
            // correlation is cleared whether or not begin correlated.
            monitor.clearCorrelation();
        }
    }

    private static char[] decodeChars(String encStr)
    {
        char[] encChars = encStr.toCharArray();
        // A one-character input is XORed with 0x21 here and with 0x76 in decode, which is 0x57 in
        // total.
        if (encChars.length == 1)
            encChars[0] = (char)(encChars[0] ^ 0x21);
        return encChars;
    }

    // XOR with a repeating five-character key
    private static String decode(char[] encChars)
    {
        for (int i = 0, n = encChars.length; i < n; i++)
            encChars[i] = (char)(encChars[i] ^ ((i % 5) == 0 ? 0x76 : (i % 5) == 1 ? 0x4a
                    : (i % 5) == 2 ? 0x42 : (i % 5) == 3 ? 0x24 : 0x21));
        return new String(encChars).intern();
    }

    static
    {
        // These are assigned after logger and strings, and the two blank finals do not depend on
        // each other.
        description = decode(decodeChars(""));
        name = decode(decodeChars(""));
    }
}
