/*
 * Starts a tracked WebMethods Broker transaction by reading a transaction GUID from the first call
 * argument. If a GUID is found, the shared TransactionMonitor is asked to correlate it, and then
 * the POJO entry-point logic runs. The correlation outcome goes back to the caller alongside the
 * base result through ResultWrapper.wrap.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

/**
 * Entry interceptor that marks a transaction as a WebMethods Broker transaction.
 *
 */
public class WebMethodsBrokerEntryInterceptor extends PojoEntryPoint
{
    private static final Logger logger = Logger.getLogger(encode(encode("")));
    private static final String description = encode(encode(""));
    private static final String name = encode(encode(""));
    /**
     * Ordinal of the registry enum constant, so the value shifts if constants ahead of it are
     * added or reordered.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebMethodsBrokerEntry.ordinal();
    private final TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
    
    public WebMethodsBrokerEntryInterceptor()
    {
        super();
    }

    @Override
    public Object onMethodBeginTracked(Object target, String className,
            String methodName, Object[] args, int monitoringType)
    {   
        // The counter is copied before the work. It is written back, incremented, only when
        // diagnosis logging is on; otherwise it is left as it was.
        int callCount = AgentFlags.debugCounter;
        // args needs at least one element; the raw first argument goes as-is to the GUID lookup.
        Object paramArg = args[0];
        
        // Get transaction Guid
        String transactionGuid = EntryInterceptor.getTransactionGuid(logger, paramArg);

        // With no GUID, correlation is skipped and the result is wrapped with false.
        boolean shouldTracked = false;
        if (transactionGuid != null)
        {
            shouldTracked = transactionMonitor.correlate(transactionGuid);
        }

        // The base entry logic runs whether or not correlation succeeded, and its return value is
        // what gets wrapped.
        Object ret = super.onMethodBeginTracked(target, className, methodName, args, monitoringType);

        Object returnValue = com.fenvetra.ee.agent.util.ResultWrapper.wrap(ret, shouldTracked);

        if (AgentFlags._debugDiagnosisLog)
        {
            callCount++;
            AgentFlags.debugCounter = callCount;
        }

        return returnValue;
    }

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

    // Reverses the XOR masking applied to the embedded string constants
    private static char[] encode(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0xd;
        }
        return chars;
    }

    private static String encode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
