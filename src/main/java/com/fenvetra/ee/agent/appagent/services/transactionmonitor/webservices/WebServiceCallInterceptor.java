/*
 * Supplies the default name for exit calls that are resolved through BaseExitCallResolver. The
 * constructor only forwards the execution environment and call context to that base class, and
 * getDefaultName returns a constant decoded once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceCallInterceptor extends BaseExitCallResolver
{
	private static final String defaultName = decode(""); //$NON-NLS-1$

	public WebServiceCallInterceptor(MethodExecutionEnvironment env,
			CallContext callContext)
	{
		super(env, callContext);
	}

	@Override
	protected String getDefaultName()
	{
		return defaultName;
	}

	// Decodes an obfuscated string constant.
	private static String decode(String str)
	{
		// Each character is XORed with one of five keys chosen by its index modulo 5, and the
		// resulting string is interned.
		char cArr[] = str.toCharArray();
		for (int j = 0; j < cArr.length; j++) {
			int key;
			switch (j % 5) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 96;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 15;
					break;
			}
			cArr[j] ^= key;
		}
		String s = new String(cArr);
		return s.intern();
	}

}
