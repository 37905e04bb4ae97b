package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Interceptor for WebLogic JAX-RPC web service entry points.
 * Extends {@link WebServiceEntryPoint}.
 *
 */
public class WlsJaxRpcServiceInterceptor extends WebServiceEntryPoint
{
	/**
	 * Unique id field.
	 */
	private static final int interceptorId;

	static
	{
			interceptorId = 
				FastInterceptorClassRegistry.Id.
					WLSJAXRPCServiceInterceptor.ordinal();
	}

	private static WlsJaxRpcRule handler =
		new WlsJaxRpcRule();

    /**
     * Returns the unique ID assigned to this interceptor.
     * @return the unique id.
     */
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected InstrumentationRule createRule()
    {
    	return handler;
    }

    private static final String description =
        decode("");

    private static final String name =
        decode("");


	/**
	 * Returns the name of this interceptor.
	 * @return the name of this interceptor.
	 */
    public String getName()
	{
		return name;
	}
    
    /**
     * Returns the description of this interceptor.
     * @return the description of this interceptor.
     */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 41; break;
				case 1: key = 70; break;
				case 2: key = 63; break;
				case 3: key = 10; break;
				default: key = 22; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
