/*
 * Adds a correlation header to outgoing Synapse HTTP requests and names the exit point from the
 * request URI. captureEntryState builds the header from the outbound transaction, or a
 * no-correlation header when there is none. It puts that header into a map held by the message
 * context, creating and storing a sorted map if the context returns none. createExitCall reads a
 * URI string field from the first argument and turns it into an HttpExitCallInfo through
 * ExitPointFactory. Reflection failures are logged and the request is left as it is.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitPointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceReflectionAccessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

/**
 * This interceptor will intercept outgoing HTTP calls in Synapse
 * implementations and write a correlation header on the outgoing HTTP
 * request.
 */
@Deprecated
public class SynapseCorrelationInterceptor extends AbstractHttpInterceptor
{
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static final Logger logger;
    private static final String mapKey;
    /**
     * Per-instance argument array for the reflective map lookup. It holds mapKey, which the static
     * block sets before any instance can be built.
     */
    private final Object[] reflectArgs = {mapKey};

    private static final String[] strings;
    static
    {
        description = decodeString(xorChars(""));
        name = decodeString(xorChars(""));
        mapKey = decodeString(xorChars(""));
        strings = new String[] {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
        };
        interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpCorrelationInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(xorChars("")));
    }

    public SynapseCorrelationInterceptor()
    {
        super();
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

    @Override
    protected void captureEntryState(Object target, String className, String methodName, Object[] args,
        Throwable exceptionThrown, Object result, TransactionContext5 outbound, int guid)
    {
        String correlationHeader;
        if (outbound != null)
        {
            // Both the outbound transaction and its record feed into the header text.
            correlationHeader = TransactionDefinitionSet.buildHeader(outbound, outbound.getRecord());
        }
        else
        {
            // With no outbound transaction a header is still produced, so the receiving side can
            // see the call as not correlated.
            correlationHeader = TransactionDefinitionSet.getNoCorrelationHeader();
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(strings[6] + correlationHeader);
        }

        try
        {
            // The context's position depends on the argument count: one argument means args[0],
            // and two or more means args[1]. Null or empty args leaves it null.
            Object messageContext = null;
            if (args != null)
            {
                if (args.length == 1)
                {
                    messageContext = args[0];
                }
                else if (args.length > 1)
                {
                    messageContext = args[1];
                }
            }

            if (messageContext == null)
            {
                logger.debug(strings[2]);
                return;
            }

            // The header map is fetched from the context by calling the method named by
            // strings[5], with reflectArgs (holding mapKey) as the arguments.
            @SuppressWarnings("unchecked")
            Map<String, String> headerMap = (Map<String, String>) ReflectionUtil.invokeMethod(
                messageContext, strings[5], ReflectionConstants.NO_PARAM_TYPES, this.reflectArgs);
            if (headerMap == null)
            {
                // A new TreeMap ordered by KeyComparator is written into the context field named
                // mapKey, so the header added below lands in a map the context holds.
                headerMap = new TreeMap<String, String>(new KeyComparator(this));
                WebServiceReflectionAccessor.writeField(messageContext, mapKey, headerMap);
            }

            // put replaces any value already stored under the same key, so repeated calls leave a
            // single header.
            headerMap.put(strings[4], correlationHeader);
        }
        catch (ReflectionException2 e)
        {
            // Only ReflectionException2 is caught here; in that case the header is not added and
            // the call goes on.
            logger.warn(strings[3], e);
        }
    }

    @Override
    protected HttpExitCallInfo createExitCall(Object target, String className, String methodName, Object[] args)
    {
        HttpExitCallInfo exitCallInfo = null;
        Object messageContext = args[0];
        try
        {
            if (messageContext != null)
            {
                // Any failure is caught as Throwable and yields null. This includes a null string,
                // which makes the URI constructor throw, and a malformed URI.
                String requestUriString = (String) ReflectionUtil.getFieldValue(messageContext, strings[1]);
                exitCallInfo = ExitPointFactory.fromUri(new URI(requestUriString));
            }
        }
        catch (Throwable t)
        {
            logger.warn(strings[0], t);
        }

        return exitCallInfo;
    }
    
    /**
     * Package-level access to the shared logger.
     */
    static Logger getLogger()
    {
        return logger;
    }

    /**
     * Only a one-character input is changed, by XOR with 96; all others come back as their plain
     * characters.
     */
    private static char[] xorChars(final String c)
	{
		final char[] chars = c.toCharArray();

		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 96);
		}

		return chars;
	}

	/**
	 * The keys by index mod 5 are 28, 21, 51, 51 and 96; for example, index 4 uses 96. The array
	 * is changed in place and the result is interned.
	 */
	private static String decodeString(final char[] decryptedChars)
	{
		int len;

		for (int i = 0, len$ = len = decryptedChars.length; i < len$; len = ++i)
		{
			int key = decryptedChars[i];
			switch (i % 5)
			{
			case 0:
				key ^= 28;
				break;
			case 1:
				key ^= 21;
				break;
			case 2:
				key ^= 51;
				break;
			case 3:
				key ^= 51;
				break;
			default:
				key ^= 96;
				break;
			}
			decryptedChars[i] = (char) key;
		}
		return new String(decryptedChars).intern();
	}
}
