package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Interceptor for Spring WS 2.0 and later web service entry points.
 * Extends {@link WebServiceEntryPoint}.
 *
 */
public class SpringWsInterceptorPost20 extends WebServiceEntryPoint
{

    /**
     * Unique id field.
     */
    private static final int interceptorId;

    static
    {
        interceptorId=
            FastInterceptorClassRegistry.Id.SpringWSInterceptorPost2dot0.ordinal();
    }

    private static final SpringWsRule handler =
            new SpringWsRule();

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
				case 0: key = 43; break;
				case 1: key = 10; break;
				case 2: key = 61; break;
				case 3: key = 41; break;
				default: key = 4; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
    
}
