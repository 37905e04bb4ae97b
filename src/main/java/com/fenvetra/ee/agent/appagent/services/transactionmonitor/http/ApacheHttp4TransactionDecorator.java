/*
 * Builds an HttpExitCallInfo for an intercepted call by finding, in order, a message object to
 * pass to the inherited buildFromMessage: the first argument, then a field read reflectively from
 * the second argument, then, for one method name, a response reached through a field of the
 * target. When none is found it reports only the URI that resolveUri derives from the second
 * argument, and a ReflectionException2 gives null. The static initializer fills the logger, the
 * message table, the field-name lists and the interceptor id before any instance exists, and the
 * private helpers decode each of those strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ApacheHttp4TransactionDecorator extends
		ApacheHttp4DecoratorBase
{
	private static final Logger logger;

	/**
	 * Candidate field names passed to ReflectionUtil.getFirstFieldValue on the second argument
	 * when the first argument is null.
	 */
	private static final String[] requestFieldNames;
	/**
	 * Candidate field name read from the object held in the target's strings[9] field when looking
	 * for a response.
	 */
	private static final String[] responseFieldNames;

	/**
	 * Ordinal of this decorator's FastInterceptorClassRegistry.Id entry, so reordering that enum
	 * changes what getInterceptorId returns.
	 */
	private static final int interceptorId;

	public ApacheHttp4TransactionDecorator()
	{
		super(
				new ApacheHttp4ExitCallResolver(logger),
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
		return args[1]; // method param 1
	}

	@Override
	protected HttpExitCallInfo buildExitCall(Object target, String className,
			String methodName, Object[] args)
	{
		// Read once per call; it only decides which extra debug messages are logged below and
		// never changes the returned value.
		boolean controlFlag = AgentFlags.controlFlag;
		Object host = args[0];
		Object httpRequest = args[1];
		try
		{
			if (host != null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(strings[12]);
				}
				return buildFromMessage(host, httpRequest);

			}
			else
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(strings[3]);
				}
				// Try another approach for retrieving request
				Object request = ReflectionUtil.getFirstFieldValue(httpRequest,
						requestFieldNames);
				if (request != null)
				{
					if (logger.isDebugEnabled())
					{
						logger
								.debug(strings[6]
										+ request
										+ strings[11]
										+ strings[7]
										+ strings[2]);
					}

					return buildFromMessage(request, httpRequest);
				}
			}

			// Reached only when neither the first argument nor a request field gave a message; for
			// a method name other than strings[5], only the strings[0] debug message is written
			// before the fallback.
			methodCheck:
			{
				if (strings[5].equals(methodName))
				{
					if (logger.isDebugEnabled())
					{
						logger.debug(strings[1]);
					}
					// Alternative way to get response
					Object responseHolder = ReflectionUtil.getFieldValue(
							target,
							strings[9]);
					holderCheck:
					{
						if (responseHolder != null)
						{
							Object response = ReflectionUtil.getFirstFieldValue(
									responseHolder, responseFieldNames);
							if (response != null)
							{
								if (logger.isDebugEnabled())
								{
									logger
											.debug(strings[6]
													+ response
													+ strings[11]
													+ strings[4]
													+ strings[13]);
								}

								return buildFromMessage(response, httpRequest);
							}
							// If the response field is empty and debug is off, the holder block
							// ends at once and skips the missing-holder message.
							if (!logger.isDebugEnabled())
							{
								break holderCheck;
							}
							logger
									.debug(strings[8]);
							// With controlFlag set, the missing-holder message follows as well
							if (!controlFlag)
							{
								break holderCheck;
							}
						}
						if (logger.isDebugEnabled())
						{
							logger
									.debug(strings[15]);
						}
					}
					// Without controlFlag, the method-name message is skipped, so a matching name
					// that found nothing logs only the holder messages and strings[10].
					if (!controlFlag)
					{
						break methodCheck;
					}
				}
				if (logger.isDebugEnabled())
				{
					logger.debug(strings[0] + methodName + strings[14]);
				}
			}
			if (logger.isDebugEnabled())
			{
				logger
						.debug(strings[10]);
			}
			// Neither request nor response found: report only the target's URI
			return new HttpExitCallInfo("", null,
					-1,
					resolveUri(httpRequest), null);
		}
		catch (ReflectionException2 e)
		{
			// Suppressed reflection errors are dropped without logging; either way null is
			// returned rather than a partial exit call.
			if (!e.isSuppressed())
			{
				logger
						.error(
								strings[16],
								e);
			}
			return null;
		}
	}

	@Override
	public int getInterceptorId()
	{
		return interceptorId;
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

	private static final String[] strings;

	public static final String description;

	private static final String name;

	/**
	 * Runs once at class load, so logger is set before any constructor hands it to
	 * ApacheHttp4ExitCallResolver.
	 */
	static
	{
		String[] ss = new String[17];
		description = decodeString(decodeChars(""));
		name = decodeString(decodeChars(""));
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
		ss[8] = 
				decodeString(decodeChars(""));
		ss[9] = 
				decodeString(decodeChars(""));
		ss[10] = 
				decodeString(decodeChars(""));
		ss[11] = 
				decodeString(decodeChars(""));
		ss[12] = 
				decodeString(decodeChars(""));
		ss[13] = 
				decodeString(decodeChars(""));
		ss[14] = 
				decodeString(decodeChars(""));
		ss[15] = 
				decodeString(decodeChars(""));
		ss[16] = 
				decodeString(decodeChars(""));
		strings = ss;
		logger = Logger
				.getLogger(decodeString(decodeChars("")));
		requestFieldNames = new String[] {
				decodeString(decodeChars("")), decodeString(decodeChars("")) };
		responseFieldNames = new String[] { decodeString(decodeChars("")) };
		interceptorId = FastInterceptorClassRegistry.Id.ApacheHTTP4TransactionDecorator
				.ordinal();
	}

	/**
	 * XORs each character in place with a key chosen by index modulo 5 (0→78, 1→4, 2→36, 3→101,
	 * 4→31) and interns the result so equal texts share one instance; for example, index 7 gives 7
	 * % 5 == 2 and uses 36.
	 */
	private static String decodeString(char[] content)
	{
		for (int i = 0, len = content.length; i < len; i++)
			content[i] ^= (char) ((i % 5) == 2 ? 36 :
					(i % 5) == 3 ? 101 :
					(i % 5) == 1 ? 4 :
					(i % 5) == 0 ? 78 : 31);
		return (new String(content)).intern();
	}

	/**
	 * Works on a fresh copy of the literal, so decodeString's in-place XOR never touches it; a
	 * one-character input is first XORed with 31 and then with 78 at index 0, in effect 31 ^ 78 =
	 * 81.
	 */
	private static char[] decodeChars(String str)
	{
		char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 31;
		return chars;
	}
}
