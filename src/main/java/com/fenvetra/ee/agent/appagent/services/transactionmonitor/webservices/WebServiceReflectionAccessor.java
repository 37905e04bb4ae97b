/*
 * Reads operation, endpoint, SOAP action, WSDL location and payload strings from a wrapped object
 * by invoking named methods on it reflectively, implementing ReflectiveNameSource. Each getter
 * calls the target afresh, so results follow the object's current state rather than a snapshot.
 * ReflectionException2 failures are logged as warnings unless the exception reports itself
 * suppressed, and the getter then falls back to an empty string. getOperationNamespace always
 * throws. Two static helpers, readField and writeField, reach a target through methods named by
 * the messages table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.InstanceHolder;
import com.fenvetra.ee.util.StringConverter;
import org.apache.log4j.Logger;

public class WebServiceReflectionAccessor
        implements ReflectiveNameSource
{
    private static final Logger log;
    public static final String nameMethod;
    public static final String typeMethod;
    public static final String valueMethod;
    public static final String alternateMethod;
    public static final String legacyMethod;
    public static final String nameSuffix;
    /**
     * Not final and never cleared, unlike WebServiceEndpointInfo's target, so the accessor keeps
     * the object reachable for its whole lifetime.
     */
    private Object target;
    private static final StringConverter stringConverter;
    private static final InstanceHolder valueConverter;
    /**
     * Seven entries. Indices 0, 2, 4, 5 and 6 are warning texts, while 1 and 3 also serve as
     * method names in readField and writeField.
     */
    private static final String[] messages;

    static
    {
        String[] arrstring = new String[7];
        arrstring[0] = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        arrstring[1] = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        arrstring[2] = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        arrstring[3] = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        arrstring[4] = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        arrstring[5] = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        arrstring[6] = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        messages = arrstring;
        nameSuffix = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        log = Logger.getLogger(WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars("")));
        valueMethod = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        nameMethod = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        typeMethod = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        alternateMethod = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        legacyMethod = WebServiceReflectionAccessor.xorDecode(WebServiceReflectionAccessor.toXorChars(""));
        stringConverter = StringConverter.getInstance();
        // Both converters are fetched once and shared by all instances.
        valueConverter = InstanceHolder.getInstance();
    }

    public WebServiceReflectionAccessor(Object target)
    {
        this.target = target;
    }

    @Override
    public String getOperation()
    {
        try
        {
            Object e = ReflectionUtil.invokeMethod(this.target, nameMethod);
            // stringConverter turns the raw return value, whatever its type, into the operation
            // string.
            return stringConverter.asString(e);
        }
        catch (ReflectionException2 e)
        {
            // Suppressed failures return the empty string without logging. Other failures also log
            // the exception message.
            if (!e.isSuppressed())
            {
                log.warn(messages[6] + e.getMessage(), e);
            }
            return "";
        }
    }

    @Override
    public String getEndpointUrl()
    {
        int flag = AgentFlags.stateCounter;
        String name = this.getOperation();
        // Built on getOperation, so if that lookup fails the result is the suffix alone, as in ""
        // + nameSuffix.
        String qualified = name + nameSuffix;
        if (AgentFlags.stateToggle == true)
        {
            AgentFlags.stateCounter = ++flag;
        }
        return qualified;
    }

    @Override
    public String getSoapAction()
    {
        try
        {
            Object e = ReflectionUtil.invokeMethod(this.target, typeMethod);
            // The raw return value passes through valueConverter.resolveName before toStringValue,
            // unlike getOperation, which uses stringConverter.
            String type = StringUtils.toStringValue(valueConverter.resolveName(e));
            return type;
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                log.warn(messages[2] + e.getMessage(), e);
            }
            return "";
        }
    }

    @Override
    public String getWsdlLocation()
    {
        try
        {
            // Delegates to ServiceNameResolver.resolveRawName, which already turns caught lookup
            // failures into an empty string. Anything else it throws is rewrapped as
            // UnsupportedOperationException, with the cause kept.
            return ServiceNameResolver.resolveRawName(this.target);
        }
        catch (Throwable e)
        {
            throw new UnsupportedOperationException(e);
        }
    }

    @Override
    public String getOperationNamespace()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPayload()
    {
        // Starts as the empty string, so a caught failure returns it unchanged.
        String v = "";
        try
        {
            // A non-String return raises ClassCastException, which the catch below does not cover.
            // A null return becomes the empty string.
            v = (String)ReflectionUtil.invokeMethod(this.target, valueMethod);
            if (v == null)
            {
                v = "";
            }
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                log.warn(messages[5] + e.getMessage(), e);
            }
        }
        return v;
    }

    public static Object readField(Object target, String fieldName)
    {
        try
        {
            // Invokes the method named by messages[1] with one String parameter, and returns null
            // after any ReflectionException2.
            return ReflectionUtil.invokeMethod(target, messages[1], ReflectionConstants.STRING_PARAM_TYPES, new Object[]{fieldName});
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                log.warn(messages[0], e);
            }
            return null;
        }
    }

    public static void writeField(Object target, String fieldName, Object value)
    {
        try
        {
            // Invokes the method named by messages[3] with a String and an Object parameter.
            // Failures are logged, not rethrown, so callers cannot tell whether the write
            // happened.
            ReflectionUtil.invokeMethod(target, messages[3], ReflectionConstants.STRING_OBJECT_PARAMS, new Object[]{fieldName, value});
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                log.warn(messages[4], e);
            }
        }
    }

    // Single-character constants carry an extra XOR on their first char.
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            // Same value as xorDecode's default key, which makes the net XOR of a one-char input
            // 11 ^ 71 = 76.
            chars[0] = (char)(chars[0] ^ 11);
        }
        return chars;
    }

    // Reverses the position-keyed XOR applied to string constants.
    private static String xorDecode(char[] chars)
    {
        int len = chars.length;
        char[] result = chars;
        for (int i = 0; (len = len) > i; ++i)
        {
            char[] buf = result;
            int pos = i;
            char ch = buf[pos];
            int key;
            // The key cycles every five positions, so index 8 uses 81, as index 3 does.
            switch (i % 5)
            {
                case 0:
                {
                    key = 71;
                    break;
                }
                case 1:
                {
                    key = 66;
                    break;
                }
                case 2:
                {
                    key = 12;
                    break;
                }
                case 3:
                {
                    key = 81;
                    break;
                }
                default:
                {
                    key = 11;
                }
            }
            buf[pos] = (char)(ch ^ key);
        }
        return new String(result).intern();
    }
}
