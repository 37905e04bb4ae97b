/*
 * Provides the batch-send variant of AbstractAmazonExitInterceptor; only the injection step
 * differs from the single-message interceptor. The base class builds the header, checks the
 * arguments and logs failures. The name, description, logger and interceptor id are set once in
 * the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import org.apache.log4j.Logger;

/**
 * Exit interceptor for SQS send-message-batch calls; hands the first call argument to the list traverser.
 */
public class SqsSendMessageBatchExitInterceptor extends AbstractAmazonExitInterceptor
{
    private static final int interceptorId;
    private static final Logger LOG;
    private static final String name;
    private static final String description;

    @Override
    protected Object getRequestTarget(Object[] args)
    {
        // Safe to index without a check, because the base class returns before this call when args
        // is null or has no elements.
        return args[0];
    }

    @Override
    protected void invokeTarget(Object target, String txName) throws ClassNotFoundException, ReflectionException2
    {
        // The header built by the base class goes to ListTraverser with the target. Checked
        // exceptions from it are caught and logged by the base captureEntryState.
        ListTraverser.processList(LOG, txName, target);

    }

    @Override
    protected Logger getLogger()
    {
        return LOG;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result. For example, index 8 gives 8 % 5 = 3 and key 98.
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
                    key = 84;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 98;
                    break;
                case 4:
                    key = 53;
                    break;
            }
            cArray[i] = (char) (c ^ key);
        }
        return new String(cArray).intern();
    }

/**
 * Only a one-character input is changed, by XOR with '5'; longer inputs pass through unchanged.
 */
private static char[] encode(String s)
{
    char[] enc = s.toCharArray();
    if(enc.length == 1)
    {
        enc[0]=(char)(enc[0]^'5');
    }

    return enc;
}

    static
    {
        name = decode(encode(""));
        description = decode(encode(""));
        LOG = Logger.getLogger(decode(encode("")));
        // Taken from an enum ordinal, so it follows the order of the Id constants.
        interceptorId = FastInterceptorClassRegistry.Id.SQSSendMessageBatchExitInterceptor.ordinal();
    }
}
