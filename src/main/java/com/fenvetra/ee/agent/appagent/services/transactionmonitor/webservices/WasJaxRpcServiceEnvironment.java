package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Exit call for WebSphere JAX-RPC web services.
 *
 */
public class WasJaxRpcServiceEnvironment extends BaseExitCallResolver
{

	private static final String typeName = 
		decode("");
	
	public WasJaxRpcServiceEnvironment(
			MethodExecutionEnvironment env,
			CallContext cc)
	{
		super(env, cc);
	}
	    /**
     * Returns a string representing the type of this ExitCall
     *
     * @return name of the type
     */
    @Override
	protected String getDefaultName()
    {
        return typeName;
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
				case 0: key = 47; break;
				case 1: key = 87; break;
				case 2: key = 63; break;
				case 3: key = 55; break;
				default: key = 20; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
