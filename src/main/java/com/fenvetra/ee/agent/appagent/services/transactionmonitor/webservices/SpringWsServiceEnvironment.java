package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Exit call for Spring WS web services.
 *
 */
public class SpringWsServiceEnvironment extends BaseExitCallResolver
{

	private static final String typeName =
        decode("");
	
	public SpringWsServiceEnvironment(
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
				case 0: key = 69; break;
				case 1: key = 56; break;
				case 2: key = 95; break;
				case 3: key = 47; break;
				default: key = 83; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
