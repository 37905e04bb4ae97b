/*
 * Monitors a non-entry RMI proxy call. Its second parameter holds a transport object in a field,
 * and that transport in turn holds the invoked Method. beforeExecute probes for the Method field
 * before handing over to the inherited handling. Transport classes that lack the field are
 * remembered in a shared identity-keyed cache, so later calls skip them. The endpoint host and
 * port are read reflectively from the invoked object and its superclass. Static flags turn each of
 * those lookups off for the whole class after its first failure. Correlation injection is not
 * supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class RmiProxyExitPoint extends AbstractRmiExitPoint
{
    @Override
    public void beforeExecute(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        // Parameter 1 is the remote call; the transport is read from it before any exit-call work
        // starts.
        Object remoteCall = methodExecutionEnvironment.getParamValues()[1];
        Object corbaTransport = null;
        try
        {
            corbaTransport = ReflectionUtil.getFieldValue(remoteCall, strings[5]);
            // Classes that failed the lookup before are skipped.
            if (!identityCache.containsKey(corbaTransport.getClass()))
            {
                // The value read is discarded. The lookup only tests that the transport class has
                // the Method field; if it throws, super.beforeExecute is skipped and the class
                // lands in identityCache.
                ReflectionUtil.getFieldValue(corbaTransport, strings[4]);

                super.beforeExecute(methodExecutionEnvironment);
            }
        }
        catch (ReflectionException2 e)
        {
            // When the transport itself could not be reached, nothing is cached and only the error
            // below is logged.
            if (corbaTransport != null)
            {
                if (!e.isSuppressed())
                {
                    logger.warn(strings[10] + corbaTransport.getClass().getName() + strings[11]);
                }
                // The stored value is just the monitor name, since only the key's presence is
                // checked above. With AgentFlags.flowLevel at 0 the method returns here; otherwise
                // the error below is logged as well.
                identityCache.put(corbaTransport.getClass(), name);
                if (AgentFlags.flowLevel == 0)
                {
                    return;
                }
            }
            logger.error(strings[9] + e);
        }
    }

    @Override
    protected boolean isEntryPoint()
    {
        return false;
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment methodExecutionEnvironment,
                                     TransactionContext5 transactionContext)
    {
        // AbstractRmiExitPoint.beforeExecute calls this only for entry points, and isEntryPoint is
        // false here.
        throw new UnsupportedOperationException(strings[8]);
    }

    @Override
    protected String resolveTarget(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        // Repeats the two field reads from beforeExecute to reach the Method, then joins its
        // declaring class's simple name with its method name.
        Object remoteCall = methodExecutionEnvironment.getParamValues()[1];
        String target = "";
        try
        {
            Object corbaTransport = ReflectionUtil.getFieldValue(remoteCall, strings[5]);
            Object operationObj = ReflectionUtil.getFieldValue(corbaTransport, strings[4]);
            target = ((Method) operationObj).getDeclaringClass().getSimpleName() + "" +
                     ((Method) operationObj).getName();
        }
        catch (ReflectionException2 e)
        {
            // Unsuppressed errors are logged; either way the fixed fallback target is returned.
            if (!e.isSuppressed())
            {
                logger.error(strings[6], e);
            }
            target = strings[7];
        }
        return target;
    }

    @Override
    protected CorrelationHeader resolveEndpoint(MethodExecutionEnvironment methodExecutionEnvironment)
    {

        // Once the host lookup has failed, every later call on any instance returns null straight
        // away, and getEndpoint supplies the default header.
        if (disabled)
        {
            return null;
        }

        Object invokedObject = methodExecutionEnvironment.getInvokedObject();

        String host = "";
        String port = "";

        try
        {

            // The cast expects the host field to hold a String.
            host = (String) ReflectionUtil.getFieldValue(invokedObject, strings[0]);
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                logger.warn(strings[3], e);
            }
            // The flag is static and nothing here resets it, so one failure turns host lookup off
            // for the class.
            disabled = true;
            return null;
        }

        // The port field is declared on the superclass of the invoked object's class, so it is
        // looked up against that class explicitly. After superFieldDisabled is set, headers keep
        // the empty port.
        if (!superFieldDisabled)
        {
            try
            {

                port = String.valueOf(ReflectionUtil.getFieldValue(invokedObject.getClass().getSuperclass(), invokedObject,
                        strings[2]));
            }
            catch (ReflectionException2 e)
            {
                if (!e.isSuppressed())
                {
                    logger.warn(strings[3], e);
                }
                // Unlike a host failure, a port failure still returns a header, with the port left
                // as an empty string.
                superFieldDisabled = true;
            }
        }

        return new CorrelationHeader(host, port, strings[1]);
    }

    /**
     * Shared by all instances; this class only ever changes it from false to true.
     */
    private static boolean disabled = false;

    private static boolean superFieldDisabled = false;

    /**
     * Transport classes whose Method field lookup failed, keyed by Class under identity
     * comparison.
     */
    private static final Map<Class, Object> identityCache = new BoundedCache(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    @Override
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    private static final String description = charArrayToString(stringToCharArray(""));

    private static final String name = charArrayToString(stringToCharArray(""));

    /**
     * The logger for this class.
     */
    static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray("")));

    /**
     * Decoded constants used by position; indices 4 and 5 name the two fields read in
     * beforeExecute and resolveTarget.
     */
    private static final String[] strings = {charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray("")),
            charArrayToString(stringToCharArray(""))};

    /**
     * A one-character input gets an extra XOR here before the five-key pass below; longer inputs
     * pass through unchanged.
     */
    private static char[] stringToCharArray(String value) {
        char[] charArray = value.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '4');
        }
        return charArray;
    }

    // Decodes an encoded string constant.
    private static String charArrayToString(char[] chars) {
        // Characters are XORed in place with a key picked by position modulo 5, then the result is
        // interned.
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int keyIndex = i % 5;
            chars[i] = (char) (chars[i] ^ (keyIndex == 0 ? '\036' :
                    keyIndex == 1 ? '\033' :
                    keyIndex == 2 ? '$' :
                    keyIndex == 3 ? 'G' : '4'));
        }
        return new String(chars).intern();
    }
}
