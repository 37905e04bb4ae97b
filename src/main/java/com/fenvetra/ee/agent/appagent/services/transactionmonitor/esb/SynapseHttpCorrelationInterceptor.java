/*
 * After the intercepted method returns, copies the current transaction's correlation header into a
 * headers object held in a field of the return value. The begin hook only hands back the current
 * transaction as its token. The end hook looks the transaction up again and writes nothing when
 * there is none or when the invoked object is null. Names, field names and log text come from
 * decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceReflectionAccessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class SynapseHttpCorrelationInterceptor extends AbstractBciInterceptor
{
    /**
     * The slot is the ordinal of this interceptor's entry in the registry's Id enum, so reordering
     * that enum changes it.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynpaseHttpInterceptor
            .ordinal();
    private static final String name = decode("");
    private static final String description = decode("");

    /**
     * This declaration must stay below name, because the logger is created from name during class
     * initialization.
     */
    private static final Logger logger = Logger.getLogger(name);
    private final TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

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

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedClassName,
            String methodName, Object[] arguments, int index)
    {
        return monitor.getCurrentTransaction();
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object retValue, String invokedClassName,
            String methodName, Object[] arguments, Throwable thrownException, Object beginToken,
            int interceptorIndex)
    {
        if (invokedObject == null)
        {
            return;
        }

        TransactionContext5 transaction = monitor.getCurrentTransaction();
        if (transaction != null)
        {
            try
            {
                String corrHeader = transaction.getCorrelationHeader();
                // Reads the field named by strings[2] from the return value. If that field is
                // null, nothing is written, but the header is still logged at debug level.
                Object httpHeadersObj = ReflectionUtil.getFieldValue(retValue, strings[2]);
                if (httpHeadersObj != null)
                {
                    // Sets the field named by strings[0] on the headers object to the header.
                    WebServiceReflectionAccessor.writeField(httpHeadersObj, strings[0],
                            corrHeader);
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[1] + corrHeader);
                }
            }
            catch (ReflectionException2 re)
            {
                logger.error(strings[3], re);
            }
        }
        return;
    }

    // XOR with a repeating five-character key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Key bytes cycle through 0x78, 0x6e, 0x46, 0x22 and 0x30 by i % 5, so index 6 uses 0x6e.
        // The result is interned.
        for (int i = 0, n = chars.length; i < n; i++)
            chars[i] = (char)(chars[i] ^ ((i % 5) == 0 ? 0x78 : (i % 5) == 1 ? 0x6e
                    : (i % 5) == 2 ? 0x46 : (i % 5) == 3 ? 0x22 : 0x30));
        return new String(chars).intern();
    }
}
