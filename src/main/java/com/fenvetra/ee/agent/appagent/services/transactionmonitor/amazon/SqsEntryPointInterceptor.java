/*
 * Starts transactions from received messages. At method begin it walks the bindings of the
 * interceptor registered under the invocation key, lets each InvocationDataGatherer extract a
 * value from the call, and tries to resolve a caller id from that value. With an id, it passes the
 * id to TransactionDefinitionSet.processIncomingHeader and wraps the POJO entry point's result
 * together with whether a new transaction was started. Without an id, it returns null and skips
 * the POJO handling. Class transformation is delegated to its InvocationGathererFactory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMetadata;
import com.fenvetra.ee.agent.appagent.services.bciengine.Transformer2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

/**
 * Entry point interceptor that extracts an object from the intercepted call through the bound gatherers and,
 * when a caller id can be resolved from it, hands that id to the agent before the POJO entry point handling.
 */
public class SqsEntryPointInterceptor extends PojoEntryPoint implements Transformer2
{
    private static final Logger LOG;

    /**
     * Created once per interceptor; transform forwards every class to it.
     */
    private final InvocationGathererFactory pojoResolver;
    private static final int interceptorId;
    private final TransactionMonitor agentServices;
    private static final String name;
    private static final String description;

    public SqsEntryPointInterceptor()
    {
        // Looked up once in the constructor and used on every call to reach the interceptor
        // registry.
        agentServices = TransactionMonitorService3.getTransactionMonitor();
        pojoResolver = new InvocationGathererFactory();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String clazzName, String methodName, Object[] args, int invocationKey) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        // The bindings of the interceptor registered under this invocation key; the gatherers
        // configured for the call are among them.
        InterceptorBinding[] interceptorBindings = agentServices.getBciEngine().getInterceptorRegistry().getInterceptor(invocationKey).getBindings();
        Object object = null;
        int count = interceptorBindings.length;
        int index = 0;
        while (index < count) {
            InterceptorBinding binding = interceptorBindings[index];
            InterceptorHandle gatherer = binding.getHandle();
            // Each matching gatherer overwrites object, even with null, so the last gatherer wins.
            // For example, bindings [gatherer giving "x", other handle, gatherer giving null] end
            // with object null.
            if (gatherer instanceof InvocationDataGatherer)
            {
                object = TransactionDataExtractor.extractValue(invokedObject, clazzName, methodName, args, null, ((InvocationDataGatherer) gatherer).getConfig());
            }
            index++;
            if (controlFlag != 0)
            {
                AgentFlags.controlToggle = !AgentFlags.controlToggle;
                break;
            }
        }
        // Without an extracted value there is nothing to resolve, so the method returns null and
        // the POJO entry point is not entered.
        if (object == null)
        {
            LOG.debug(strings[0]);
            return null;
        }
        // A null id means no caller id could be resolved from the value; that case also returns
        // null.
        String pojoCallerID = PojoNameResolver.resolveCallerId(LOG, object);
        if (pojoCallerID == null)
        {
            LOG.debug(strings[1]);
            return null;
        } else
        {
            // The id is processed before super.onMethodBeginTracked runs. Whether a new
            // transaction was started travels with the super result inside the ResultWrapper.
            boolean startedNewTx = TransactionDefinitionSet.processIncomingHeader(pojoCallerID);
            return ResultWrapper.wrap(super.onMethodBeginTracked(invokedObject, clazzName, methodName, args, invocationKey), startedNewTx);
        }

    }

    @Override
    public TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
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

    /**
     * Delegates unchanged, so the factory decides which handle, if any, each class gets.
     */
    public InterceptorHandle transform(ClassMetadata metadata)
    {
        return pojoResolver.transform(metadata);
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result. For example, index 4 gives key 66.
     */
    private static String decode(char[] cArray)
    {
        int nLen = cArray.length;
        for (int i=0; i< nLen; i++)
        {
            char c = cArray[i];
            int key = 0;
            switch(i%5)
            {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 44;
                    break;
                case 4:
                    key = 66;
                    break;
            }
            cArray[i] = (char) (c ^ key);
        }
        return new String(cArray).intern();
    }

    static
    {
        name = decode(encode(""));
        description = decode(encode(""));
        // strings[0] and strings[1] are the debug messages logged on the two early returns in
        // onMethodBeginTracked.
        strings = new String[] {decode(encode("")), decode(encode(""))};
        LOG = Logger.getLogger(decode(encode("")));
        // Taken from an enum ordinal, so it follows the order of the Id constants.
        interceptorId = FastInterceptorClassRegistry.Id.SQSEntryPoint.ordinal();
    }

    /**
     * Only a one-character input is changed, by XOR with 'B'; longer inputs pass through
     * unchanged.
     */
    private static char[] encode(String s)
    {
        char[] enc = s.toCharArray();
        if(enc.length == 1)
        {
            enc[0]=(char)(enc[0]^'B');
        }

        return enc;
    }

    private static final String[] strings;
}
