package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Interceptor for WebSphere JAX-RPC web service entry points.
 * Extends {@link WebServiceEntryPoint}.
 *
 */
public class WasJaxRpcServiceInterceptor extends WebServiceEntryPoint
{
	/**
	 * Unique id field.
	 */
	private static final int interceptorId;

	static
	{
			interceptorId = 
				FastInterceptorClassRegistry.Id.
					WASJAXRPCServiceInterceptor.ordinal();
	}

    private static WasJaxRpcRule handler =
        new WasJaxRpcRule();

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
    
    private static final String name =
        decode("");
    
    private static final String description =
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
				case 0: key = 64; break;
				case 1: key = 16; break;
				case 2: key = 17; break;
				case 3: key = 36; break;
				default: key = 89; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
    
}
