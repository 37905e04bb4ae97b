package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class SynapseCallbackInterceptor extends TransactionMonitorInterceptor
{
	private final Logger logger4 = Logger.getLogger(strings[0]);
	
	private static final String[] strings =
		{
			decodeXorString(""),
			decodeXorString(""),
			decodeXorString(""),
			decodeXorString("")
		};
	
    private static final int interceptorId2 = FastInterceptorClassRegistry.Id.SynapseCallbackExecutionInterceptor.ordinal();

    private static final String interceptorName2 = decodeXorString("");

    private static final String interceptorDescription2 = decodeXorString("");

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    /**
     * Uses the third argument as the invocation key when it is present.
     *
     * @param transaction The key used when no third argument is present.
     * @param args Arguments passed to the intercepted method.
     * @return <code>args[2]</code> if present, otherwise <code>transaction</code>.
     */
    @Override
    public Object toInvocationKey(Object transaction, Object[] args)
    {
        if (args != null && args.length > 2 && args[2] != null)
        {
            if (this.logger4.isDebugEnabled())
            {
                this.logger4.debug(strings[3] +
                                        args[2].hashCode() + strings[1]);
            }

            return args[2];
        }

        this.logger4.debug(strings[2]);

        return transaction;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId2;
    }

    @Override
    public String getName()
    {
        return interceptorName2;
    }

    @Override
    public String getDescription()
    {
        return interceptorDescription2;
    }
	
	// Decodes an XOR-obfuscated string constant.
	private static String decodeXorString(String s)
	{
		char[] ca = s.toCharArray();
		
		for (int i = 0, length = ca.length; i < length; i++)
		{
			ca[i] = (char) (ca[i] ^ (
			(i % 5 == 0) ? 39 :
			(i % 5 == 1) ? 119 :
			(i % 5 == 2) ? 88 :
			(i % 5 == 3) ? 109 : 92));
		}
		
		return new String(ca).intern();
	}
}
