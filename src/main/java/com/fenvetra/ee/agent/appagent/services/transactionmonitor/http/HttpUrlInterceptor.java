/*
 * Intercepts an HTTP call that takes four parameters. The first is a context object, the second an
 * instance that yields host and port, and the third an array whose first element is the request.
 * createExitCall builds the exit-call URL from host, port and URI. captureEntryState attaches a
 * correlation header to that request object. Both reach the intercepted objects only through
 * invokeReflective. That helper calls a method on a class loaded by name from the receiver's class
 * loader, passing the context, a method name and the arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUrlInterceptor extends AbstractHttpInterceptor
{
    private static final Logger LOG;
    /**
     * Ordinal of JRubyHttpCorrelationInterceptor in the registry's Id enum, returned by
     * getInterceptorId.
     */
    private static final int interceptorId;
    private static final String name;
    public static final String description;
    /**
     * Single-String method called on the header argument's class to build both the header name
     * object and the header value object.
     */
    private static final String setHeaderMethodName;
    private static final Class[] stringParamTypes;

    /**
     * Decodes a string obfuscated with a rolling XOR key.
     */
    private static String decodeString(char[] chars)
    {
        // XORs each char in place with one of five keys chosen by its index mod 5, then interns
        // the result.
        char[] result = chars;
        for (int i = 0, length = result.length; length > i; ++i)
        {
            char[] buffer = result;
            char c = buffer[i];
            char key;
            switch (i % 5)
            {
                case 0:
                    key = 'i';
                    break;
                case 1:
                    key = '/';
                    break;
                case 2:
                    key = '\u0012';
                    break;
                case 3:
                    key = '/';
                    break;
                default:
                    key = '%';
            }
            buffer[i] = (char) (c ^ key);
        }
        return new String(result).intern();
    }

    private static char[] decodeChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length == 1)
            chars[0] ^= '%';
        return chars;
    }

    /**
     * The string table is filled before LOG and the interceptor id are set; strings is declared
     * below but only assigned here, which Java permits.
     */
    static
    {
        String[] decoded = new String[18];
        name = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));
        setHeaderMethodName = decodeString(decodeChars(""));
        decoded[0] = decodeString(decodeChars(""));
        decoded[1] = decodeString(decodeChars(""));
        decoded[2] = decodeString(decodeChars(""));
        decoded[3] = decodeString(decodeChars(""));
        decoded[4] = decodeString(decodeChars(""));
        decoded[5] = decodeString(decodeChars(""));
        decoded[6] = decodeString(decodeChars(""));
        decoded[7] = decodeString(decodeChars(""));
        decoded[8] = decodeString(decodeChars(""));
        decoded[9] = decodeString(decodeChars(""));
        decoded[10] = decodeString(decodeChars(""));
        decoded[11] = decodeString(decodeChars(""));
        decoded[12] = decodeString(decodeChars(""));
        decoded[13] = decodeString(decodeChars(""));
        decoded[14] = decodeString(decodeChars(""));
        decoded[15] = decodeString(decodeChars(""));
        decoded[16] = decodeString(decodeChars(""));
        decoded[17] = decodeString(decodeChars(""));
        strings = decoded;
        LOG = Logger.getLogger(decodeString(decodeChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.JRubyHttpCorrelationInterceptor.ordinal();

        stringParamTypes = new Class[]{String.class};
    }
    private static final String[] strings;

    @Override
    protected HttpExitCallInfo createExitCall(Object invokedObject, String className, String methodName, Object[] params)
    {
        // Only this exact shape produces an exit call: four parameters, non-null first and second,
        // and an array third; anything else returns null.
        if ((params != null) && (params.length == 4) && (params[0] != null) && (params[1] != null) && (params[2] != null) && (params[2].getClass().isArray()))
        {
            Object instance = params[1];
            Object paramUri = ((Object[]) params[2])[0];
            // Each URL part has a fallback used when its reflective call throws or returns null:
            // host falls back to a table string, port to 80 and the URI to empty. Failures are
            // logged at warn and never stop the build.
            String host = strings[4];
            try
            {
                Object hostObj = invokeReflective(instance, strings[0], new Object[0], params[0]);
                if (hostObj != null)
                {
                    host = hostObj.toString();
                }
            }
            catch (Exception e)
            {
                LOG.warn(strings[1] + host + strings[7], e);
            }
            int port = 80;
            try
            {
                Object portObj = invokeReflective(instance, strings[9], new Object[0], params[0]);
                if (portObj != null)
                {
                    // The port is parsed from the result's text; a non-numeric value throws
                    // NumberFormatException, which the catch logs while port stays 80.
                    port = Integer.parseInt(portObj.toString());
                }
            }
            catch (Exception e)
            {
                LOG.warn(strings[8] + port + strings[7], e);
            }

            String uri = "";
            try
            {
                Object uriObj = invokeReflective(paramUri, strings[5], new Object[0], params[0]);
                if (uriObj != null)
                {
                    uri = uriObj.toString();
                }
            }
            catch (Exception e)
            {
                LOG.warn(strings[3] + uri + strings[7], e);
            }
            try
            {
                // The protocol comes from the string table; if the URL cannot be built, the error
                // is logged and the method returns null.
                URL url = new URL(strings[2], host, port, uri);
                return new HttpExitCallInfo(url.getProtocol(), url.getHost(), url.getPort(), url, "");
            }
            catch (MalformedURLException e)
            {
                LOG.warn(strings[6], e);
            }
        }
        return null;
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
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionContext5 transaction, int operationId)
    {
        try
        {
            if ((params != null) && (params.length == 4) && (params[0] != null) && (params[2] != null) && (params[2].getClass().isArray()))
            {
                Object paramUri = ((Object[]) params[2])[0];
                // Reads a named field of the request object; the class of that field's value
                // supplies the method used to build the header name and value.
                Object headerArgObj = ReflectionUtil.getFieldValue(paramUri, strings[15]);
                Class headerArgClass = headerArgObj.getClass();
                Object instance = params[0];

                // A header is sent either way: correlation data from the transaction and its
                // record, or the no-correlation header when there is no transaction.
                String correlationHeader = null;
                if (transaction != null)
                    correlationHeader = TransactionDefinitionSet.buildHeader(transaction, transaction.getRecord());
                else {
                    correlationHeader = TransactionDefinitionSet.getNoCorrelationHeader();
                }
                Object nameObj = ReflectionUtil.invokeMethod(headerArgClass, headerArgObj, setHeaderMethodName, stringParamTypes, new Object[]{strings[14]});

                Object valueObj = ReflectionUtil.invokeMethod(headerArgClass, headerArgObj, setHeaderMethodName, stringParamTypes, new Object[]{correlationHeader});

                // The name and value objects are handed to the request through invokeReflective,
                // with params[0] as the context.
                invokeReflective(paramUri, strings[12], new Object[]{nameObj, valueObj}, instance);

                LOG.info(strings[17] + correlationHeader + strings[16]);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null field value at headerArgObj.getClass(), is logged at
            // warn and not rethrown, so the intercepted call goes on.
            LOG.warn(strings[13], e);
        }
    }

    /**
     * Loads a class by name through the receiver's class loader and copies args into a new array
     * of that class's type. It then invokes that class's declared method on the receiver with
     * context, methodName and the array. The lookup uses context's exact runtime class, and
     * exceptions propagate to the callers, each of which catches them.
     */
    private Object invokeReflective(Object receiver, String methodName, Object[] args, Object context) throws Exception {
        boolean breakFlag = AgentFlags.breakFlag != 0;
        Class paramClass = Class.forName(strings[11], true, receiver.getClass().getClassLoader());
        Object[] typedArgs = (Object[]) Array.newInstance(paramClass, args.length);
        for (int i = 0; i < args.length; ++i) {
            typedArgs[i] = args[i];
            if (breakFlag) {
                break;
            }
        }
        return paramClass.getDeclaredMethod(strings[10], new Class[]{context.getClass(), String.class, typedArgs.getClass()}).invoke(receiver, new Object[]{context, methodName, typedArgs});
    }
}
