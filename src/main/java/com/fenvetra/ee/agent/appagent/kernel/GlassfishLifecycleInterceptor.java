/*
 * Interceptor whose only work happens at method end: there it runs LifeCycleManager's callbacks.
 * Its id comes from a registry enum position, and its name, description and logger name are
 * decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import org.apache.log4j.Logger;

public class GlassfishLifecycleInterceptor extends AbstractBciInterceptor
{
	private static final Logger logger;

	public Object onMethodBeginTracked(Object invokedObject, String methodClass, String methodName, Object[] methodArgs, int agentData)
	{
		return null;
	}

	public void onMethodEndTracked(Object invokedObject, Object returnValue, String methodClass, String methodName, Object[] methodArgs, Throwable thrown, Object agentContext, int agentData)
	{
		LifeCycleManager.runCallbacks();
	}

	private final int interceptorId;
	private static final String interceptorName;
	private static final String interceptorDescription;

	public int getInterceptorId()
	{
		return this.interceptorId;
	}

	public String getName()
	{
		return interceptorName;
	}

	public String getDescription()
	{
		return interceptorDescription;
	}

	/**
	 * Must stay true, or the end hook that runs the lifecycle callbacks would not take part.
	 */
	public boolean shouldCallOnMethodEnd()
	{
		return true;
	}

	public GlassfishLifecycleInterceptor()
	{
		// The id is the ordinal of GlassfishLifecycleEventInterceptor, so reordering that enum
		// changes this value.
		interceptorId = FastInterceptorClassRegistry.Id.GlassfishLifecycleEventInterceptor.ordinal();
	}

	static
	{      
		interceptorName =decodeString(toCharArray(""));
		interceptorDescription = decodeString(toCharArray(""));
		logger = Logger.getLogger(decodeString(toCharArray("")));
	}

	private static char[] toCharArray(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] = (char) (chars[0] ^ 7);
		return chars;
	}

	/**
	 * Position-keyed XOR on the array in place, then interned. For position 3, 3 % 5 = 3 picks the
	 * key 'w'.
	 */
	private static String decodeString(char[] doc) {
		char[] s = doc;
		for (int i = 0, len = s.length; i < len; i++)
			switch (i % 5) {
			case 0:
				s[i] = ((char) (s[i] ^ 'E'));
				break;
			case 1:
				s[i] = ((char) (s[i] ^ 0x1C));
				break;
			case 2:
				s[i] = ((char) (s[i] ^ '`'));
				break;
			case 3:
				s[i] = ((char) (s[i] ^ 'w'));
				break;
			default:
				s[i] = ((char) (s[i] ^ 0x7));
				break;
			}
		return new String(s).intern();
	}
}
