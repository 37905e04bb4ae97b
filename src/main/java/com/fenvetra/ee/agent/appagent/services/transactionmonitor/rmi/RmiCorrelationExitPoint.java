/*
 * Monitors an RMI call as an entry point. The remote call object in the first parameter carries a
 * map, and injectCorrelation writes the correlation header into it. That header is built from the
 * transaction context when one is given, and is the no-correlation header otherwise. The target is
 * named after the Method held in another field of the same remote call. The endpoint host comes
 * from a field of the invoked object. Field names, the map key and log texts are constants decoded
 * when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class RmiCorrelationExitPoint extends AbstractRmiExitPoint
{
    /**
     * Being an entry point makes AbstractRmiExitPoint.beforeExecute inject correlation whenever a
     * transaction monitor is active.
     */
    @Override
    protected boolean isEntryPoint()
    {
        return true;
    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment methodExecutionEnvironment,
                                     TransactionContext5 transactionContext)
    {
        // Parameter 0 must be the remote call object; the map read from its field is written to
        // directly, so the header travels with that call.
        Object remoteCall = methodExecutionEnvironment.getParamValues()[0];
        try {
            Map correlationMap = (Map) ReflectionUtil.getFieldValue(remoteCall, strings[7]);

            String correlationHeaderString;
            // The null branch is the one taken from AbstractRmiExitPoint.beforeExecute, which
            // passes no context.
            if (transactionContext != null) {
                correlationHeaderString = TransactionDefinitionSet.buildHeader(transactionContext, transactionContext.getRecord());

            } else {
                correlationHeaderString = TransactionDefinitionSet.getNoCorrelationHeader();
            }

            // The header is stored under a fixed key and replaces any value the map already held
            // for that key.
            correlationMap.put(strings[6], correlationHeaderString);


            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(strings[9]);
                sb.append(correlationHeaderString);
                sb.append("");
                logger.debug(sb.toString());
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged, so the remote call proceeds without a header; this
            // includes a missing field or a value that is not a Map.
            logger.error(strings[8] + methodExecutionEnvironment, e);
        }
    }

    @Override
    protected String resolveTarget(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        // The remote call's field holds a java.lang.reflect.Method, and the target joins its
        // declaring class's simple name with its method name.
        Object remoteCall = methodExecutionEnvironment.getParamValues()[0];
        String target = "";
        try
        {
            Object operationObj = ReflectionUtil.getFieldValue(remoteCall, strings[4]);
            target = ((Method) operationObj).getDeclaringClass().getSimpleName() + "" +
                     ((Method) operationObj).getName();
        }
        catch (ReflectionException2 e)
        {
            // Suppressed reflection errors fall back silently; others are logged first, and the
            // fixed fallback target is used in both cases.
            if (!e.isSuppressed())
            {
                logger.error(strings[5], e);
            }
            target = strings[3];
        }
        return target;
    }

    @Override
    protected CorrelationHeader resolveEndpoint(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        CorrelationHeader correlationHeader = null;
        try
        {
            Object invokedObject = methodExecutionEnvironment.getInvokedObject();

            // String.valueOf turns a null field value into the text "null" instead of failing.
            String host = String.valueOf(ReflectionUtil.getFieldValue(invokedObject, strings[1]));

            // No port is read here, so the header gets only the host and a fixed third value.
            correlationHeader = new CorrelationHeader(host, null, strings[0]);
        }
        catch (ReflectionException2 e)
        {
            // After a failure the header stays null, and getEndpoint substitutes the default
            // header.
            if (!e.isSuppressed())
            {
                logger.error(strings[2], e);
            }
        }

        return correlationHeader;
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
     * Name and description are decoded once at class initialisation and returned unchanged by the
     * getters.
     */
    private static final String name = charArrayToString(stringToCharArray(""));

    private static final String description = charArrayToString(stringToCharArray(""));

    /**
     * The logger for this class.
     */
    private static Logger logger = Logger.getLogger(charArrayToString(stringToCharArray("")));

    /**
     * Decoded constants used by position throughout the class; reordering them changes which
     * field, map key or message each method uses.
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
            charArray[0] = (char) (charArray[0] ^ '\004');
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
            chars[i] = (char) (chars[i] ^ (keyIndex == 0 ? '_' :
                    keyIndex == 1 ? '\016' :
                    keyIndex == 2 ? 'Y' :
                    keyIndex == 3 ? 'L' : '\004'));
        }
        return new String(chars).intern();
    }
}
