/*
 * Builds an outgoing HTTP call record for an intercepted JRuby call, reading the call's arguments
 * through reflection, and tags the request with a resolved name when the call begins.
 * `createExitCall` reads the host, port, method and URI from argument 1 and from the first element
 * of the array in argument 2. `captureEntryState` resolves a name from the transaction and hands
 * it to `tagRequest`. Member names, log text and the logger name all come from a string table that
 * the static initializer builds once, when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class JRubyNetHttpExitInterceptor extends AbstractHttpInterceptor
{
	public JRubyNetHttpExitInterceptor()
	{
	}

	/**
	 * Used only by `captureEntryState` to turn the current transaction into the name stored on the
	 * request.
	 */
	private final DefaultNameResolver nameResolver =new  DefaultNameResolver();

	@Override
	protected HttpExitCallInfo createExitCall(Object invokedObject, String invokedClassName, String invokedMethodName,
			Object[] invokedMethodParameters)
	{
		try
		{
			// Needs at least two arguments; argument 1 is read as the request, and argument 2,
			// when it is an array, supplies the properties object.
			Object request = invokedMethodParameters[1];
			Object props = extractFirstElement(invokedMethodParameters);
			String host = RubyReflection.getString(request, strings[12]);
			// The port is read with 80 passed as the fallback.
			int port = RubyReflection.getInt(request, strings[15], 80);
			if (logger.isDebugEnabled())
				logger.debug(strings[9] + host + "" + port);
			// With no properties object, the URI stays an empty string instead of null.
			String uri = props != null ? RubyReflection.getString(props, strings[11]) : "";
			// A single boolean on the request selects one of two method strings from the table.
			String httpMethod = (RubyReflection.getBoolean(request, strings[14]) ? strings[13] : strings[16]);
			return new HttpExitCallInfo(httpMethod, host, port, uri, "");
		}
		catch (ReflectionException2 e)
		{
			// A suppressed reflection failure is not logged, but the method still returns null, so
			// no exit call is recorded.
			if (!e.isSuppressed())
				logger.error(strings[10], e);
		}
		return null;
	}

	@Override
	protected void captureEntryState(Object invokedObject, String invokedClassName, String invokedMethodName,
			Object[] invokedMethodParameters, Throwable thrown, Object returnValue,
			TransactionContext5 transaction, int currentExcludedTime)
	{
		tagRequest(nameResolver.resolveName(transaction), invokedMethodParameters);
	}
	
	private static Object extractFirstElement(Object[] invokedMethodParameters)
	{
		Object props= null;
		// Yields null unless there are at least three arguments and argument 2 is an array; an
		// empty array also yields null.
		if (invokedMethodParameters.length>=3 && invokedMethodParameters[2].getClass().isArray())
		{
			Object[] nmp= ((Object[])invokedMethodParameters[2]);
			if (nmp.length>=1) props= nmp[0];
		}
		return props;
	}

	public static void tagRequest(String exitName, Object[] invokedMethodParameters)
	{
		try
		{
			applyTag(exitName, invokedMethodParameters);
		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
				logger.error(strings[0], e);
		}
	}

	private static void applyTag(String exitName, Object[] invokedMethodParameters) throws ReflectionException2
	{
		Object props = extractFirstElement(invokedMethodParameters);
		if (props!=null)
		{
			// The method looked up on the field of argument 0 is called with the single `Integer`
			// 1 held in `argArray`.
			Object exit = ReflectionUtil.invokeMethod(ReflectionUtil.getFieldValue(invokedMethodParameters[0], strings[2]),
					strings[6], ReflectionConstants.INT_PARAM_TYPES, argArray);
			Object propMap = RubyReflection.getObject(props, strings[7]);
			if (logger.isDebugEnabled())
				logger.debug(strings[8] + exitName + strings[5] + propMap);
			// If either lookup returns null, nothing is tagged and no error is raised.
			if (exit != null && propMap != null)
			{
				// The exit object is named before it is stored in the map, so it is never placed
				// there without the name.
				ReflectionUtil.invokeMethod(exit, strings[4], ReflectionConstants.STRING_PARAM_TYPES, new Object[]
					{ exitName });
				ReflectionUtil.invokeMethod(propMap, strings[3], ReflectionConstants.STRING_OBJECT_PARAMS, new Object[]
					{ strings[1], exit });
			}
		}
	}

	/**
	 * Return <CODE>true</CODE> if parameters should be passed into <CODE>onMethodBegin()</CODE>.
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin()
	{
		// The interceptor needs the arguments, because both exit-call creation and tagging index
		// into them.
		return true;
	}

	
	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}
	
	/* The name of the interceptor */
	private static final String interceptorName;
	/* The description of the interceptor */
	private static final String interceptorDescription;


	/** Return the name of the interceptor */
	@Override
	public String getName()
	{
		return interceptorName;
	}

	/** Return the description of the interceptor */
	@Override
	public String getDescription()
	{
		return interceptorDescription;
	}

	public boolean isBuiltIn()
	{
		return true;
	}
	
	private static Logger logger;


	/**
	 * Set to the ordinal of this class's constant in the registry's `Id` enum.
	 */
	private static final int interceptorId;

	private static final Object[] argArray;
	private static final String[] strings;
	static{
		// Seventeen entries, reached as `strings[n]` throughout; the order of assignments fixes
		// which index holds which string.
		String[] decoded = new String[17];
		interceptorName = decodeChars(prepareChars(""));
		interceptorDescription = decodeChars(prepareChars(""));
		decoded[0] = decodeChars(prepareChars(""));
		decoded[1] = decodeChars(prepareChars(""));
		decoded[2] = decodeChars(prepareChars(""));
		decoded[3] = decodeChars(prepareChars(""));
		decoded[4] = decodeChars(prepareChars(""));
		decoded[5] = decodeChars(prepareChars(""));
		decoded[6] = decodeChars(prepareChars(""));
		decoded[7] = decodeChars(prepareChars(""));
		decoded[8] = decodeChars(prepareChars(""));
		decoded[9] = decodeChars(prepareChars(""));
		decoded[10] = decodeChars(prepareChars(""));
		decoded[11] = decodeChars(prepareChars(""));
		decoded[12] = decodeChars(prepareChars(""));
		decoded[13] = decodeChars(prepareChars(""));
		decoded[14] = decodeChars(prepareChars(""));
		decoded[15] = decodeChars(prepareChars(""));
		decoded[16] = decodeChars(prepareChars(""));
		strings = decoded;
		logger = Logger.getLogger(decodeChars(prepareChars("")));
		interceptorId = FastInterceptorClassRegistry.Id.JRubyNetHttpExitInterceptor.ordinal();
		// The one argument passed when the exit object is fetched in `applyTag`.
		argArray = new Object[]
			{ 1 };
	}

	// First step of the string table decoding: masks a single-character string
	private static char[] prepareChars(String s)
	{
		char[] cs = s.toCharArray();
		// Only one-character strings get this extra XOR with 0x2a; longer strings pass through
		// unchanged before `decodeChars`.
		if (cs.length == 1)
		{
			cs[0] ^= 0x2a;
		}
		return cs;
	}

	// Second step of the string table decoding: XOR with a five-byte key
	private static String decodeChars(char[] cs)
	{
		int length = cs.length;
		char[] cs1 = cs;
		for (int i = 0; (length = length) > i; i++)
		{
			char[] cs2 = cs1;
			int i1 = i;
			char c = cs2[i1];
			int i2;
			// The key cycles every five characters, so index 7 gives 7 % 5 = 2 and is XORed with
			// 64.
			switch (i % 5)
			{
				case 0:
					i2 = 104;
					break;
				case 1:
					i2 = 16;
					break;
				case 2:
					i2 = 64;
					break;
				case 3:
					i2 = 99;
					break;
				default:
					i2 = 42;
					break;
			}
			cs2[i1] = (char) (c ^ i2);
		}
		// The array is changed in place and then interned, so equal strings share one instance.
		return new String(cs1).intern();
	}

}
