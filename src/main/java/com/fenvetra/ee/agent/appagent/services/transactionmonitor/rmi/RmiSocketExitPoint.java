/*
 * Monitors a non-entry RMI call made over a socket. It names the target after the Method held in a
 * field of the first parameter. It finds the remote address by walking a chain of objects reached
 * by reflection: call a named method on the invoked object with a value read from the second
 * parameter, unwrap the result, read a holder field, unwrap again, and read an InetSocketAddress
 * field. resolveEndpoint turns that address into a header of host name and port. It falls back to
 * CorrelationHeader.defaultInstance when the address is null or a caught failure occurs.
 * Correlation injection is not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public class RmiSocketExitPoint extends AbstractRmiExitPoint
{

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
        throw new UnsupportedOperationException(strings[4]);
    }

    @Override
    protected String resolveTarget(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        // Parameter 0 holds the Method under methodField, and the target joins its declaring
        // class's simple name with its method name.
        Object methodInstance = methodExecutionEnvironment.getParamValues()[0];
        String target = "";
        try
        {
            Object operationObj = ReflectionUtil.getFieldValue(methodInstance, methodField);
            target = ((Method)operationObj).getDeclaringClass().getSimpleName() + "" + ((Method)operationObj).getName();
        }
        catch (ReflectionException2 e)
        {
            // Unsuppressed errors are logged; either way unknownTarget is returned.
            if (!e.isSuppressed())
            {
                logger.error(strings[9], e);
            }
            target = unknownTarget;
        }

        return target;

    }

    @Override
    protected CorrelationHeader resolveEndpoint(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        logger.debug(strings[0]);
        // Starting from the default header means a null address or a caught failure still returns
        // a header, never null.
        CorrelationHeader correlationHeader = CorrelationHeader.defaultInstance;
        try
        {
            InetSocketAddress inetSocketAddress = resolveSocketAddress(methodExecutionEnvironment);

            if (inetSocketAddress != null)
            {
                // getHostName may perform a reverse name lookup when the address holds only an IP.
                // The port becomes text, so 1099 becomes "1099".
                correlationHeader = new CorrelationHeader(inetSocketAddress.getHostName(),
                                                          String.valueOf(inetSocketAddress.getPort()),
                                                          strings[3]);

                logger.debug(strings[1]);
                // With flowLevel at 0 the header is returned at once. Otherwise the next debug
                // line is also written, and the same header is returned at the end.
                if (AgentFlags.flowLevel == 0)
                {
                    return correlationHeader;
                }
            }
            // Reached when the address was null and, unless flowLevel is 0, after a header was
            // built.
            logger.debug(strings[2]);
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                logger.error("", e);
            }
        }
        catch (ClassCastException e)
        {
            // Covers a value in the chain that is not an InetSocketAddress, as raised by the cast
            // in resolveSocketAddress.
            logger.error(e);
        }

        return correlationHeader;
    }

    private InetSocketAddress resolveSocketAddress(MethodExecutionEnvironment methodExecutionEnvironment)
            throws ReflectionException2
    {
        // Debug level is read once, so the four class-name messages share one check.
        boolean isDebugEnabled = logger.isDebugEnabled();

        // The steps run in a fixed order, each using the previous result: endpoint, unwrapped
        // socket, socket holder, unwrapped channel, address.
        Object endpoint = lookupEndpoint(methodExecutionEnvironment);
        if (isDebugEnabled)
        {
            logger.debug(strings[6] + endpoint.getClass().getName());
        }

        Object gssSocket = unwrapChannel(endpoint);
        if (isDebugEnabled)
        {
            logger.debug(strings[5] + gssSocket.getClass().getName());
        }

        Object socketHolder = getSocketHolder(gssSocket);
        if (isDebugEnabled)
        {
            logger.debug(strings[8] + socketHolder.getClass().getName());
        }

        // The same no-argument unwrap method is applied a second time, now to the holder.
        Object clientChannel = unwrapChannel(socketHolder);
        if (isDebugEnabled)
        {
            logger.debug(strings[7] + clientChannel.getClass().getName());
        }

        // A field value of another type raises ClassCastException, which resolveEndpoint catches.
        InetSocketAddress inetSocketAddress = (InetSocketAddress) ReflectionUtil.getFieldValue(clientChannel, socketAddressField);

        return inetSocketAddress;
    }

    private Object unwrapChannel(Object input) throws ReflectionException2
    {
        // The method named by unwrapMethodName is looked up on the input's runtime class and
        // called with no arguments.
        return ReflectionUtil.invokeMethod(input.getClass(), input, unwrapMethodName,
                ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
    }

    private Object getSocketHolder(Object gssSocket) throws ReflectionException2
    {
        // Reads the holder object from the field named by socketHolderField.
        return ReflectionUtil.getFieldValue(gssSocket, socketHolderField);
    }

    private Object lookupEndpoint(MethodExecutionEnvironment methodExecutionEnvironment) throws ReflectionException2
    {
        // The parameter type given to the lookup is the runtime class of the target value, not a
        // declared type.
        Object paramTarget = getParamTarget(methodExecutionEnvironment);

        // The named method is looked up on the invoked object's runtime class and called with the
        // target value as its only argument.
        Object endpoint = ReflectionUtil.invokeMethod(methodExecutionEnvironment.getInvokedObject().getClass(), methodExecutionEnvironment.getInvokedObject(), getEndpointMethodName, new Class[]{paramTarget.getClass()}, new Object[]{paramTarget});

        return endpoint;
    }

    private Object getParamTarget(MethodExecutionEnvironment methodExecutionEnvironment) throws ReflectionException2
    {
        // The target value comes from a field of parameter 1, named by paramTargetField.
        return ReflectionUtil.getFieldValue(methodExecutionEnvironment.getParamValues()[1], paramTargetField);
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Reflection member names and fixed texts are decoded once at class initialisation; changing
     * one changes which member the chain above reads or calls.
     */
    private static final String name = charArrayToString(stringToCharArray(""));

    private static final String description = charArrayToString(stringToCharArray(""));

    private static final String paramTargetField = charArrayToString(stringToCharArray(""));

    private static final String socketAddressField = charArrayToString(stringToCharArray(""));

    private static final String socketHolderField = charArrayToString(stringToCharArray(""));

    private static final String methodField = charArrayToString(stringToCharArray(""));

    private static final String unwrapMethodName = charArrayToString(stringToCharArray(""));

    /**
     * Target returned when the Method cannot be read from parameter 0.
     */
    private static final String unknownTarget = charArrayToString(stringToCharArray(""));

    private static final String getEndpointMethodName = charArrayToString(stringToCharArray(""));

    /**
     * The logger for this class.
     */
    static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray("")));

    private static final String spareName = charArrayToString(stringToCharArray(""));

    /**
     * Decoded log messages and texts used by position; index 3 is the fixed third value passed to
     * each built header.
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
            charArrayToString(stringToCharArray(""))};

    /**
     * A one-character input gets an extra XOR here before the five-key pass below; longer inputs
     * pass through unchanged.
     */
    private static char[] stringToCharArray(String value) {
        char[] charArray = value.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '|');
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
            chars[i] = (char) (chars[i] ^ (keyIndex == 0 ? '}' :
                    keyIndex == 1 ? '\013' :
                    keyIndex == 2 ? 'w' :
                    keyIndex == 3 ? 'k' : '|'));
        }
        return new String(chars).intern();
    }
}
