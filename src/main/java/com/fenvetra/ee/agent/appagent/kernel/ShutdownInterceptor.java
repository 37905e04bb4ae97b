/*
 * Interceptor that marks the transaction monitor's shutdown monitor as shutting down as soon as
 * the tracked method is entered. It reports that it needs no call at method end, so its end hook
 * stays empty. Its id, name, description and logger are fixed at class load.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import org.apache.log4j.Logger;

public class ShutdownInterceptor extends AbstractBciInterceptor
{
	private static final Logger logger;

	public Object onMethodBeginTracked(Object invokedObject, String methodClass, String methodName, Object[] methodArgs, int agentData)
	{
		// The flag is set on entry, before the tracked method body runs, so it is already raised
		// while that method is still executing.
		TransactionMonitorService3.getInstance().getShutdownMonitor().setShuttingDown(true);
		return null;
	}

	public void onMethodEndTracked(Object invokedObject, Object returnValue, String methodClass, String methodName, Object[] methodArgs, Throwable thrown, Object agentContext, int agentData)
	{
	}

	private static final int interceptorId;
	private static final String interceptorName;
	private static final String interceptorDescription;

	public int getInterceptorId()
	{
		return interceptorId;
	}

	public String getName()
	{
		return interceptorName;
	}

	public String getDescription()
	{
		return interceptorDescription;
	}

	public boolean shouldCallOnMethodEnd()
	{
		return false;
	}

	static
	{
		interceptorDescription = decodeString("".toCharArray());
		interceptorName = decodeString("".toCharArray());
		// The logger is named after interceptorName, so that name has to be decoded on the line
		// before.
		logger = Logger.getLogger(interceptorName);
		interceptorId = FastInterceptorClassRegistry.Id.ShutdownInterceptor.ordinal();
	}

	/**
	 * Characters are XORed directly, with no one-character pre-step; position 4 falls to the
	 * default key 0x1A, and the result is interned.
	 */
	private static String decodeString(char[] doc) {
		char[] s = doc;
		for (int i = 0, len = s.length; i < len; i++)
			switch (i % 5) {
			case 0:
				s[i] = ((char) (s[i] ^ 0x1F));
				break;
			case 1:
				s[i] = ((char) (s[i] ^ ','));
				break;
			case 2:
				s[i] = ((char) (s[i] ^ 'm'));
				break;
			case 3:
				s[i] = ((char) (s[i] ^ 0x5));
				break;
			default:
				s[i] = ((char) (s[i] ^ 0x1A));
				break;
			}
		return new String(s).intern();
	}
}
