/*
 * Builds the HTTP exit-call record for an outbound call by reading a URL from the intercepted
 * object through reflection. The connection-exit handling is inherited from the parent class. The
 * target's method named by strings[1] is invoked, and the method chain in lookupNames is applied
 * to its result to reach a URL. That URL's protocol, host, port and query become the
 * HttpExitCallInfo. On any exception the error is logged and null is returned. All names and
 * messages are built once, when the class loads, by the two character helpers at the end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpURLConnectionExitInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.URL;

public class OracleOsbHttpUrlInterceptor extends HttpURLConnectionExitInterceptor {

	private static final String name;
	private static final String description;
	private static final int interceptorId;
	private static Logger logger;
	private static final String[] lookupNames;
	private static final String[] strings;

	static {
		description = decode(encode(""));
		name = decode(encode(""));
		strings = new String[] {
				decode(encode("")),
				decode(encode(""))
		};
		// The id is the ordinal of this interceptor's entry in the registry enum, so reordering
		// that enum changes the id.
		interceptorId = FastInterceptorClassRegistry.Id.OracleOSBHTTPResponseTimeInterceptor.ordinal();
		logger = Logger.getLogger(decode(encode("")));
	}

	@Override
	protected HttpExitCallInfo createExitCall(Object target, String className, String methodName, Object[] params) {
		// The flag is read before the reflective calls, so the catch block works with its value as
		// it was on entry.
		boolean emitExitPointCalled = AgentFlags.errorReported;
		try {
			// The URL of the current connection is read so that it can be
			// registered as the exit call point.
			URL url = (URL)ReflectionUtil.invokeMethodChain(ReflectionUtil.invokeMethod(target, strings[1]), lookupNames);
			
			return new HttpExitCallInfo(url.getProtocol(), url.getHost(), url.getPort(), url, url.getQuery());	
		} catch (Exception e) {
			logger.error((new StringBuilder()).append(strings[0]).append(e).toString());
			logger.debug(e);
			if (AgentFlags.errorReportingEnabled)
				AgentFlags.errorReported = !emitExitPointCalled? true : false;
		}
		return null;
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the string's characters. Only a one-character input has that character XORed with
	 * 87; empty or longer input comes back unchanged.
	 */
	private static char[] encode(final String c)
	{
		final char[] chars = c.toCharArray();

		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 87);
		}

		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its index mod 5 (42, 112, 113, 64, 87);
	 * for example, index 7 uses 113. It then returns the interned String, and the array passed in
	 * is overwritten.
	 */
	private static String decode(final char[] decryptedChars)
	{
		int len;

		for (int i = 0, len$ = len = decryptedChars.length; i < len$; len = ++i)
		{
			int key = decryptedChars[i];
			switch (i % 5)
			{
			case 0:
				key ^= 42;
				break;
			case 1:
				key ^= 112;
				break;
			case 2:
				key ^= 113;
				break;
			case 3:
				key ^= 64;
				break;
			default:
				key ^= 87;
				break;
			}
			decryptedChars[i] = (char) key;
		}
		return new String(decryptedChars).intern();
	}

	static {
		// Assigned in a second static block, which runs after the first one in source order; both
		// finish before createExitCall can be called.
		lookupNames = (new String[] { decode(encode("")), decode(encode("")) });
	}

}
