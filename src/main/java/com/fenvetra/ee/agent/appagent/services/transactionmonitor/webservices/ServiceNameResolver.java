/*
 * Captures four name strings from an object once, at construction, and serves them through the
 * CallContext getters without touching the object again. The raw name comes from the static
 * resolveRawName, which WebServiceReflectionAccessor also calls, and the short name is cut from
 * that raw name. The other two names are read by reflective method calls on the object. Each
 * caught ReflectionException2 is logged at debug level and replaced by an empty string. All
 * literals, including the logger name and the method-name lists, go through toXorChars and
 * xorDecode in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public final class ServiceNameResolver
        implements CallContext
{
    private static final Logger log;
    private static final String[] reflectedNameMethods;
    private static final String[] classNameMethods;
    private static final String[] fallbackNameMethods;
    private final String rawName;
    private final String shortName;
    private final String className;
    private final String displayName;
    /**
     * Indices 0, 1, 2 and 4 are debug texts. Index 3 is also used by resolveRawName as the name of
     * a method to invoke.
     */
    private static final String[] messages;

    static
    {
        String[] arrstring = new String[5];
        arrstring[0] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        arrstring[1] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        arrstring[2] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        arrstring[3] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        arrstring[4] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        messages = arrstring;
        log = Logger.getLogger(ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars("")));
        String[] arrstring2 = new String[2];
        arrstring2[0] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        arrstring2[1] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        reflectedNameMethods = arrstring2;
        String[] arrstring3 = new String[2];
        arrstring3[0] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        arrstring3[1] = ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""));
        classNameMethods = arrstring3;
        fallbackNameMethods = new String[]{ServiceNameResolver.xorDecode(ServiceNameResolver.toXorChars(""))};
    }

    /**
     * rawName must be set before shortName, because extractShortName works on it. The other two
     * fields read the target independently of each other.
     */
    public ServiceNameResolver(Object target)
    {
        int flag = AgentFlags.stateCounter;
        this.rawName = ServiceNameResolver.resolveRawName(target);
        this.shortName = this.extractShortName(this.rawName);
        this.className = this.readClassName(target);
        this.displayName = this.readDisplayName(target);
        if (flag != 0)
        {
            AgentFlags.stateToggle = AgentFlags.stateToggle == false;
        }
    }

    /**
     * The getters map fields onto CallContext names: service name is shortName, operation name is
     * rawName, transport URL is className, and detail suffix is displayName.
     */
    public String getServiceName()
    {
        return this.shortName;
    }

    public String getOperationName()
    {
        return this.rawName;
    }

    public String getTransportUrl()
    {
        return this.className;
    }

    public String getDetailSuffix()
    {
        return this.displayName;
    }

    private String extractShortName(String fullName)
    {
        if (StringUtils.isEmpty(fullName))
        {
            return "";
        }
        try
        {
            // Keeps the text after the last occurrence of the separator. With the separator at
            // index 5 of a 9-char name, the result is chars 6 to 8. When the separator is absent,
            // lastIndexOf gives -1, the start becomes 0, and the whole name is returned.
            return fullName.substring(fullName.lastIndexOf("") + 1, fullName.length());
        }
        catch (IndexOutOfBoundsException e)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[0], e);
            }
            return "";
        }
    }

    private String readClassName(Object target)
    {
        try
        {
            // The result is cast to String, so a non-String return raises ClassCastException,
            // which this catch does not handle.
            String e = (String)ReflectionUtil.invokeFirst(target, classNameMethods);
            return e;
        }
        catch (ReflectionException2 e)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[4], e);
            }
            return "";
        }
    }

    private String readDisplayName(Object target)
    {
        try
        {
            String e = (String)ReflectionUtil.invokeFirst(target, reflectedNameMethods);
            return e;
        }
        catch (ReflectionException2 e)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[1], e);
            }
            return "";
        }
    }

    public static String resolveRawName(Object target)
    {
        String name = ReflectionHelper.getNameField(target);
        if (name == null)
        {
            try
            {
                // Fallback path: invokes the method named by messages[3] with one String argument,
                // the single entry of fallbackNameMethods, then reads the name field of whatever
                // that call returns.
                name = ReflectionHelper.getNameField(ReflectionUtil.invokeMethod(target, messages[3], ReflectionConstants.STRING_PARAM_TYPES, fallbackNameMethods));
            }
            catch (ReflectionException2 e)
            {
                if (log.isDebugEnabled())
                {
                    log.debug(messages[2], e);
                }
            }
        }
        // Either lookup can leave null, so this step makes sure callers always get a non-null
        // string.
        if (name == null)
        {
            name = "";
        }
        return name;
    }

    // Single-character constants carry an extra XOR on their first char.
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            // For a one-char input, this XOR is followed by xorDecode's index-0 key, so the net
            // key is 31 ^ 32 = 63.
            chars[0] = (char)(chars[0] ^ 31);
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
            // The key is chosen by i % 5, so index 6 uses 23, the same key as index 1.
            switch (i % 5)
            {
                case 0:
                {
                    key = 32;
                    break;
                }
                case 1:
                {
                    key = 23;
                    break;
                }
                case 2:
                {
                    key = 4;
                    break;
                }
                case 3:
                {
                    key = 57;
                    break;
                }
                default:
                {
                    key = 31;
                }
            }
            buf[pos] = (char)(ch ^ key);
        }
        return new String(result).intern();
    }
}
