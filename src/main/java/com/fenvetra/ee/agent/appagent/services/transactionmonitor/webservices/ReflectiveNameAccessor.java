/*
 * Reads web-service call details from an arbitrary object without compiling against its type, by
 * invoking methods named in decoded string constants through ReflectionUtil. Some accessors chain
 * calls, using one invocation's result as the target of the next. Every accessor except
 * getWsdlLocation handles ReflectionException2 (getFallbackName does so through getEndpointUrl):
 * it logs a warning with its own nms prefix unless the exception is marked suppressed, then
 * returns an empty string. getWsdlLocation always throws UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ReflectiveNameAccessor
        implements ReflectiveNameSource
{
    private static final Logger log;
    /**
     * Warning prefixes by index: 0 getOperationNamespace, 1 getSoapAction, 2 getOperation, 3
     * getEndpointUrl, 4 getPayload.
     */
    private static final String[] nms;

    /**
     * Every accessor starts its reflective calls from this object; it is set once in the
     * constructor and is not null-checked here.
     */
    private Object target;

    public static final String readName, valueField, alternateValueField, readNameWithArgs, fallbackName,
    readDescription, readUnsupported, readAlternateName, spareName;
    private static final Object[] nameArgs;

    static
    {

        nms = new String[5];
        String alternValueFld = decryptString(toXorChars(""));
        alternateValueField = alternValueFld;
        String readUnsup = decryptString(toXorChars(""));
        readUnsupported = readUnsup;
        String readAltName = decryptString(toXorChars(""));
        readAlternateName = readAltName;
        String readDescr = decryptString(toXorChars(""));
        readDescription = readDescr;
        String readName3 = decryptString(toXorChars(""));
        readNameWithArgs = readName3;
        String readName2 = decryptString(toXorChars(""));
        readName = readName2;
        String fallbackNm = decryptString(toXorChars(""));
        fallbackName = fallbackNm;
        String spareNm = decryptString(toXorChars(""));
        spareName = spareNm;
        String valueFld = decryptString(toXorChars(""));
        valueField = valueFld;
        String nmString = decryptString(toXorChars(""));
        nms[0] = nmString;
        String nmString2 = decryptString(toXorChars(""));
        nms[1] = nmString2;
        String nmString3 = decryptString(toXorChars(""));
        nms[2] = nmString3;
        String nmString4 = decryptString(toXorChars(""));
        nms[3] = nmString4;
        String nmString5 = decryptString(toXorChars(""));
        nms[4] = nmString5;
        log = Logger.getLogger(decryptString(toXorChars("")));
        // This must run after readAlternateName is assigned; placed earlier, the array would hold
        // null, because a static field is null until its assignment.
        Object[] nmArgs = new Object[]{ReflectiveNameAccessor.readAlternateName};
        nameArgs = nmArgs;
    }

    public ReflectiveNameAccessor(Object targetObject)
    {
        this.target = targetObject;
    }

    public String getOperation()
    {
        String name = "";
        try
        {
            // Three chained calls run in turn: readUnsupported on the target, readName on that
            // result, then valueField on the holder. A non-null value is returned; null falls back
            // to getFallbackName, which reads readDescription from the target.
            Object intObj1 = ReflectionUtil.invokeMethod(this.target, readUnsupported);
            Object nameHolder = ReflectionUtil.invokeMethod(intObj1, readName);
            name = (String) ReflectionUtil.invokeMethod(nameHolder, valueField);
            if (name != null)
            {
                return name;
            }
            return getFallbackName();
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                log.warn(nms[2] + e.getMessage(), e);
            }
            // name is assigned only when the last call returns, so a failure at any of the three
            // steps yields "".
            return name;
        }
    }

    public String getFallbackName()
    {
        String reflectedName = getEndpointUrl();
        return reflectedName;
    }

    public String getPayload()
    {
        String desc = "";
        try
        {
            Object payloadHolder = ReflectionUtil.invokeMethod(this.target, fallbackName);
            if (payloadHolder == null)
            {
            	return desc;
            }
            // The second call's result is returned without a null check, whereas
            // getOperationNamespace maps null to "".
            return (String) ReflectionUtil.invokeMethod(payloadHolder, valueField);
        }
        catch (ReflectionException2 e)
        {
        	if (!e.isSuppressed())
            {
                log.warn(nms[4] + e.getMessage(), e);
            }
            return desc;
        }
    }

    public String getWsdlLocation()
    {
        // No reflective lookup backs this accessor; every call throws.
        throw new UnsupportedOperationException();
    }

    public String getEndpointUrl()
    {
        try
        {
            // A result that is not a String fails the cast with ClassCastException, which this
            // catch does not handle.
            return (String) ReflectionUtil.invokeMethod(this.target, readDescription);
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                log.warn(nms[3] + e.getMessage(), e);
            }
            return "";
        }
    }

    public String getSoapAction()
    {
        try
        {
            // The method is looked up by readNameWithArgs with the String parameter types from
            // ReflectionConstants. It is called with the one-element nameArgs array, which holds
            // readAlternateName.
            return (String) ReflectionUtil.invokeMethod(this.target, readNameWithArgs, ReflectionConstants.STRING_PARAM_TYPES, nameArgs);
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                log.warn(nms[1] + e.getMessage(), e);
            }
        }
        // Reached only after a caught failure, because a successful call returns from inside the
        // try.
        return "";
    }

    public String getOperationNamespace()
    {
        String alternateName = "";
        try
        {
            // Starts from the same fallbackName holder as getPayload but reads alternateValueField
            // instead of valueField; a null holder and a null value both leave "".
            Object altName = ReflectionUtil.invokeMethod(this.target, fallbackName);
            if (altName != null)
            {
                alternateName = (String) ReflectionUtil.invokeMethod(altName, alternateValueField);
                if (alternateName == null)
                    alternateName = "";
            }
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                log.warn(nms[0] + e.getMessage(), e);
            }
        }
        return alternateName;
    }
    
    // Single-character literals get an extra XOR pass before decoding
    private static char[] toXorChars(String strng) {
        // A one-character input gets 88 here and key 108 at index 0 in decryptString, a net XOR of
        // 52 (88 ^ 108).
        int i = 88;
        char[] chars = strng.toCharArray();
        if (chars.length == 1)
            chars[0] = ((char) (i ^ chars[0]));
        return chars;
    }

    // Decodes an obfuscated literal with a repeating five-value XOR key
    private static String decryptString(char[] chars) {
        int i = chars.length;
        char[] dchars = chars;
        int j=0;
        for(; i>j; j++) {
            int key;
            // The key cycles through 108, 15, 35, 107, 88; index 11 gives 11 % 5 = 1 and key 15.
            switch (j % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 88;
                    break;
            }
            dchars[j] = ((char) (dchars[j] ^ key));
        }

        String ret = new String(dchars);
        // The decoded array is the caller's own, changed in place, and the String is interned
        // before it is returned.
        return ret.intern();
    }
}
