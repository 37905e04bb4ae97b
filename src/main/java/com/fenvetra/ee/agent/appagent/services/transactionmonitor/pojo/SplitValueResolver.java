/*
 * Turns a split operation, a numeric reference kind plus an expression, into a string taken from
 * the current method call. resolveSplitOperation unpacks the execution environment into receiver,
 * class name, method name and parameters, and passes the request GUID as the empty argument.
 * resolveData dispatches on the reference kind and sends parameter and receiver lookups to
 * resolveParameter, which either calls toString or reads a field path through ReflectionUtil.
 * Failures are logged and become null in resolveData or the empty value in resolveParameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import org.apache.log4j.Logger;

public class SplitValueResolver {

    /**
     * The logger name is built at class initialization through prepare and decode.
     */
    private static final Logger logger = Logger.getLogger(SplitValueResolver.decode(SplitValueResolver.prepare("")));

    /**
     * Thirteen constants, indexes 0 to 12, all used by the methods below. Index 1 serves as the
     * delimiter between a parameter index and a field path, not as a log message.
     */
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    /**
     * The empty argument carries whatever the caller supplies as the fallback value; through
     * resolveSplitOperation it is the request GUID, which is why reference 7 returns it.
     */
    public static String resolveData(Object invokedObject, String className, String methodName, Object[] params, int reference, String data, String empty)
    /**
     * Call the appropriate methods to get the value to be appended as splitValue
     *
     */
    {
        if(logger.isDebugEnabled())
        {
            logger.debug(STRINGS[3] + reference + STRINGS[2] + data + "");
        }
        try
        {
            switch (reference)
            {
                case 0 :
                    return null;
                case 1 : //parameter data
                    if (com.fenvetra.ee.util.string.StringUtils.isEmpty(data))
                    {
                        // no data given
                        return null;
                    }
                    //If data is a number, use that parameter as a plain string.
                    int idx = com.fenvetra.ee.util.string.StringUtils.parseInt(data,-1);
                    // A purely numeric data value such as 2 returns params[2].toString(). Data of
                    // -1 parses to the sentinel value, so it falls through to the delimiter path
                    // instead.
                    if(idx != -1)
                    {
                        return resolveParameter(invokedObject, className, methodName, params, false, idx, true, null, empty);
                    }
                    // Otherwise data is split on the STRINGS[1] delimiter into at most two parts.
                    // The first part must parse as a parameter index, and the remainder is passed
                    // whole as a field path into that parameter.
                    String[] parts = com.fenvetra.ee.util.string.StringSplitter.split(data, STRINGS[1], 2);
                    if (parts.length >= 2)
                    {
                        int pIdx = com.fenvetra.ee.util.string.StringUtils.parseInt(parts[0], -1);
                        if(pIdx != -1)
                        {
                            return resolveParameter(invokedObject, className, methodName, params, false, pIdx, false, parts[1], empty);
                        }
                    }
                    // Reached when there is no delimiter or the prefix is not a number.
                    return null;
                case 2 : //Invoked data
                    if (com.fenvetra.ee.util.string.StringUtils.isEmpty(data))
                    {
                        // no data given
                        return resolveParameter(invokedObject, className, methodName, params, true, 0, true, null, empty);
                    }
                    // Non-empty data is treated as a field path read from the receiver.
                    return resolveParameter(invokedObject, className, methodName, params, true, 0, false, data, empty);
                case 3 :  //classname
                     return com.fenvetra.ee.util.reflect.ReflectionUtils.resolveClassName(invokedObject, className);
               case 4 :  //target name
                    return getTargetName(invokedObject, className) ;
               case 5 :  //thread id
                    return String.valueOf(ThreadUtils.getThreadId(Thread.currentThread()));
                case 6 :  //thread name
                    return ThreadUtils.getThreadName(Thread.currentThread());
                case 7 :  //Request GUID 
                    return empty;
                case 8 :  //target name followed by method name
                    // The names are joined with no separator, so target OrderService and method
                    // submit give OrderServicesubmit.
                    return getTargetName(invokedObject, className) + "" + methodName;
                case 9 :  //class name followed by method name
                    return className + "" + methodName;
                
                default:
                    return null;
            }
        }
        catch(Exception ex)
        {
            // Any exception is logged as a warning and the method returns null.
            logger.warn(STRINGS[0], ex);
        }

        return null;
    }

    /**
     * method to get the target name
     *
     */
    private static String getTargetName(Object invokedObject , String className) throws ReflectionException2
    {
        // With a receiver the runtime class's simple name is used, so a subclass reports its own
        // name.
        if( invokedObject != null)
        {
            return invokedObject.getClass().getSimpleName();
        }
        else
        {
            return className.substring( className.lastIndexOf("") + 1 );
        }
       
    }

    /**
     * Resolves the splitvalue if the data given is a parameter
     *
     */
    private static String resolveParameter( Object invokedObject, String className, String methodName,
                                    Object[] params, boolean invoked, int reference, boolean plainString, String pathExpr, String empty)
    {

        if (logger.isDebugEnabled())
        {
            // Builds the full call description only when debug logging is enabled.
            logger.debug(STRINGS[11] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, params, null, null) + STRINGS[10] + invoked + STRINGS[7] + reference + STRINGS[12] + STRINGS[6] + plainString + STRINGS[4] + pathExpr + STRINGS[5] + empty + "");
        }
        try
        {
            Object toConsider = null;
            // The receiver is used when invoked is set; otherwise the indexed parameter is used if
            // it is in range. An out-of-range index is logged and leaves the target null.
            if (invoked)
            {
                toConsider = invokedObject;
            } else
            {
                // A negative index other than -1 passes this test and throws on the array access.
                // That exception is caught below, as is a null params array, and both return
                // empty.
                if (params.length > reference)
                {
                    toConsider = params[reference];
                } else
                {
                    logger.debug(STRINGS[9]
                            + reference + STRINGS[8] + params.length + "");
                }
            }
            // A missing target yields the fallback value, so through resolveSplitOperation it
            // yields the GUID, not null.
            if (toConsider == null)
            {
                return empty;
            }

            if (plainString)
            {
                return toConsider.toString();
            } else
            {
                // A field path that resolves to null yields null, unlike a missing target, which
                // yields the fallback value.
                Object result = com.fenvetra.ee.agent.util.reflect.ReflectionUtil.getFieldValue(toConsider, pathExpr);
                if (result == null)
                {
                    return null;
                }

                return result.toString();

            }

        } catch (Throwable e)
        {
            // Catches Throwable, including Errors raised during reflection, then logs it and falls
            // through to return the fallback value.
            logger.warn(STRINGS[0], e);
        }
        return empty;
    }

    /**
     * Checks if the given data contains a delimiter.
     *
     */
    public static boolean containsDelimiter( String data)
    {
        // True when StringUtils reports a delimiter position of zero or more.
        return com.fenvetra.ee.util.string.StringUtils.indexOfDelimiter(data) >= 0 ? true : false;
    }

    public static String resolveSplitOperation(MethodExecutionEnvironment mee , int resolverType , String  expression , String guid)
    {
        // The guid becomes resolveData's empty argument. It is returned for reference 7 and
        // whenever a parameter or receiver target is missing.
        return resolveData(mee.getInvokedObject(), mee.getClassName(), mee.getMethodName(),
                 mee.getParamValues(),resolverType , expression,guid);
    }

    /**
     * Same scheme as in SplitRuleMatcher but with a different mask: only single-character input is
     * XORed, and other input is returned unchanged.
     */
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x6e;
        }
        return chars;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(char[] chars)
    {
        // XORs each character in place with one of five keys chosen by index modulo 5, then
        // returns the interned result.
        int length = chars.length;
        for (int i = 0; length > i; i++)
        {
            char c = chars[i];
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
}
