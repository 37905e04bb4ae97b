package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Exit call for WebLogic JAX-RPC web services.
 *
 */
public class WlsJaxRpcServiceEnvironment extends BaseExitCallResolver
{

    private static final String typeName = decode("");

	public WlsJaxRpcServiceEnvironment(
			MethodExecutionEnvironment env,
			CallContext cc)
	{
		super(env, cc);
	}

	public WlsJaxRpcServiceEnvironment()
	{
		super();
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
				case 0: key = 67; break;
				case 1: key = 17; break;
				case 2: key = 63; break;
				case 3: key = 74; break;
				default: key = 32; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
