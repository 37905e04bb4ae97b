/*
 * Builds an HttpExitCallInfo for an intercepted call by reading a remote host, original URI, port,
 * URI and display URI through reflective method calls on the target, the object it returns and the
 * call's first argument. selectTarget names the first argument as the target, and any
 * ReflectionException2 is logged unless suppressed and turned into a null result. The static
 * initializer sets the logger, the method-name table and the interceptor id, decoding each string
 * through the private helpers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ApacheHttpTransactionDecorator extends
		ApacheHttpDecoratorBase
{
	private static final Logger logger;

	private static final int interceptorId;

	public ApacheHttpTransactionDecorator()
	{
		super(
				new ApacheHttpExitCallResolver(logger),
				new DefaultNameResolver());
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}

	@Override
	protected Object selectTarget(Object args[])
	{
		return args[0]; // method param 0
	}

	@Override
	protected HttpExitCallInfo buildExitCall(Object target, String className,
			String methodName, Object[] args)
	{

		try
		{
			Object httpHost = ReflectionUtil.invokeMethod(
					target, strings[4]);
			// Each call in this chain runs only if the previous one returned non-null, so a
			// missing host or route leaves remoteHost null instead of failing.
			Object route = httpHost != null ? ReflectionUtil.invokeMethod(
					httpHost, strings[5]) : null;
			String remoteHost = route != null ? (String) ReflectionUtil
					.invokeMethod(route,
							strings[1])
					: null;

			String originalUri = (String) ReflectionUtil.invokeMethod(
					httpHost, strings[6]);
			// The result is turned into text before parsing, so a boxed number and a numeric
			// string both give the port.
			int port = Integer.parseInt(String.valueOf(ReflectionUtil
					.invokeMethod(httpHost, strings[3])));

			// The URI and display URI come from the first argument itself, not from the host
			// object.
			Object request = args[0];
			String uri = (String) ReflectionUtil.invokeMethod(request,
					strings[2]);
			String displayURI = (String) ReflectionUtil
					.invokeMethod(request, strings[0]);
			return new HttpExitCallInfo(remoteHost,
					originalUri, port, uri, displayURI);

		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				logger
						.error(
								strings[7],
								e);
			}
			return null;
		}
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	private static final String[] strings;

	static
	{
		String[] ss = new String[8];
		name = decodeString(decodeChars(""));
		description = decodeString(decodeChars(""));
		ss[0] = 
				decodeString(decodeChars(""));
		ss[1] = 
				decodeString(decodeChars(""));
		ss[2] = 
				decodeString(decodeChars(""));
		ss[3] = 
				decodeString(decodeChars(""));
		ss[4] = 
				decodeString(decodeChars(""));
		ss[5] = 
				decodeString(decodeChars(""));
		ss[6] = 
				decodeString(decodeChars(""));
		ss[7] = 
				decodeString(decodeChars(""));
		strings = ss;
		logger = Logger
				.getLogger(decodeString(decodeChars("")));
		// Ordinal of this decorator's registry entry; it changes if
		// FastInterceptorClassRegistry.Id is reordered.
		interceptorId = FastInterceptorClassRegistry.Id.ApacheHTTPTransactionDecorator
				.ordinal();
	}

	/**
	 * Uses the same in-place XOR scheme as the HTTP 4 decorator, but with keys 21, 47, 99, 89 and
	 * 45 for index modulo 5 from 0 to 4; results are interned.
	 */
	private static String decodeString(char[] content)
	{
		for (int i = 0, len = content.length; i < len; i++)
			content[i] ^= (char) ((i % 5) == 2 ? 99 :
					(i % 5) == 3 ? 89 :
					(i % 5) == 1 ? 47 :
					(i % 5) == 0 ? 21 : 45);
		return (new String(content)).intern();
	}

	/**
	 * Returns a fresh copy of the literal; a single character gets an extra XOR with 45, which
	 * combined with index 0's key 21 gives 45 ^ 21 = 56 overall.
	 */
	private static char[] decodeChars(String str)
	{
		char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 45;
		return chars;
	}

	private static final String name;

	private static final String description;
}
