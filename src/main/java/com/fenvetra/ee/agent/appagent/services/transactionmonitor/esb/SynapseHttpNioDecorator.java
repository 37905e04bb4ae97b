/*
 * Before the intercepted method runs, copies a correlation value from the invoked object's
 * connection onto its first argument. The value is reached through a chain of reflective steps: a
 * connection field, a one-String lookup method called with strings[10], a headers field on its
 * result, and a String field inside that. The value is then set on the first argument under the
 * same name, strings[3]. Any missing link logs a warning and stops. The begin hook returns null on
 * every path, and the end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceReflectionAccessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class SynapseHttpNioDecorator extends AbstractBciInterceptor
{
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpNioDecorator
            .ordinal();
    /**
     * These blank finals are assigned in the static block at the end of the class, after logger
     * and strings already exist.
     */
    private static final String name;
    private static final String description;

    private static final Logger logger = Logger.getLogger(decode(decodeChars("")));
    private static final String[] strings = {decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars(""))};
    /**
     * A one-element argument array, built per instance from strings[10] and reused for every
     * lookup call.
     */
    private final Object[] args = new Object[]{strings[10]};

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedClassName,
            String methodName, Object[] arguments, int index)
    {
        if (invokedObject == null)
        {
            logger.warn(strings[5]);
            return null;
        }

        // The first argument is the target of the final write, so without it there is nothing to
        // do.
        if ((arguments == null) || (arguments.length == 0))
        {
            logger.warn(strings[9]);
            return null;
        }

        try
        {
            Object connection = ReflectionUtil.getFieldValue(invokedObject, strings[1]);
            if (connection == null)
            {
                logger.warn(strings[4]);
                return null;
            }

            Object corrId = ReflectionUtil.invokeMethod(connection, strings[7],
                    ReflectionConstants.STRING_PARAM_TYPES,
                    args);
            if (corrId == null)
            {
                logger.warn(strings[6]);
                return null;
            }

            Object httpHeaders = ReflectionUtil.getFieldValue(corrId, strings[2]);
            // strings[3] is both the field read here and the name passed with the value below, so
            // the value keeps its name when it moves to the argument.
            String corrIdValue = (String)WebServiceReflectionAccessor.readField(httpHeaders,
                    strings[3]);

            // pass the value on to the first argument
            ReflectionUtil
                    .invokeMethod(arguments[0], strings[0], ReflectionConstants.TWO_STRING_PARAMS,
                            new Object[]{strings[3], corrIdValue});
        }
        catch (ReflectionException2 re)
        {
            // Suppressed reflection errors are dropped silently, and other ones are logged as
            // warnings.
            if (!re.isSuppressed())
            {
                logger.warn(strings[8], re);
            }
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object retValue, String invokedClassName,
            String methodName, Object[] arguments, Throwable thrownException, Object beginToken,
            int interceptorIndex)
    {
        return;
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    private static char[] decodeChars(String encStr)
    {
        char[] encChars = encStr.toCharArray();
        // A one-character input is XORed with 0x29 here and then with 0x62 at index 0 in decode,
        // which is 0x4b in total.
        if (encChars.length == 1)
            encChars[0] = (char)(encChars[0] ^ 0x29);
        return encChars;
    }

    // XOR with a repeating five-character key
    private static String decode(char[] encChars)
    {
        for (int i = 0, n = encChars.length; i < n; i++)
            encChars[i] = (char)(encChars[i] ^ ((i % 5) == 0 ? 0x62 : (i % 5) == 1 ? 0x4c
                    : (i % 5) == 2 ? 0x70 : (i % 5) == 3 ? 0x34 : 0x29));
        return new String(encChars).intern();
    }

    static
    {
        name = decode(decodeChars(""));
        description = decode(decodeChars(""));
    }
}
