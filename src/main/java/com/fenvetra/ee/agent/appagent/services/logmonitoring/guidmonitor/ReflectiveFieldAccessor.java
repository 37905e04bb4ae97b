/*
 * Reads a String value from an object by calling a named no-argument getter, and writes one by
 * walking to a holder object and calling a named setter, all through ReflectionUtil. The try
 * methods wrap the throwing ones: they log ReflectionException2 at error level, or at debug level
 * when the exception is marked suppressed, and return null or false. fieldId selects an entry in
 * the two-element name and type arrays, so only 0 and 1 are valid.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * Reads and writes GUID-related values reflectively.
 */
public class ReflectiveFieldAccessor {

    private static final String[] constants = {unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")) };



    private static final Logger logger = Logger.getLogger(unscrambleString( scrambleChars("")));
    private static final String[] getterNames = new String[] {
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars(""))
    };
    private static final String[] getterTargets = new String[] {
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars(""))
    };
    private static final String[] setterNames = new String[] {
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars(""))
    };
    /**
     * Parameter types for the setters, indexed by fieldId in step with setterNames.
     */
    private static final Class[][] setterTypes = new Class[][] {ClassSignatures.primaryParamTypes, ClassSignatures.secondaryParamTypes};
    private static final String[] debugNames = new String[] {
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars(""))
    };


    /**
     * Tries to read a string value reflectively.
     *
     * @param obj the object holding the value
     * @param fieldId identifier for the field type
     * @return the value, or null if an error occurs
     */
    public static String tryGetStringField(Object obj, int fieldId) {
        try {
            return getStringField(obj, fieldId);
        } catch (ReflectionException2 reflectionException2) {

            // Only ReflectionException2 is caught; an out-of-range fieldId or a non-String result
            // still propagates as an unchecked exception.
            if (!reflectionException2.isSuppressed()) {
                logger.error(constants[6] + reflectionException2.getStackTrace());
            }else {
                logger.debug(constants[6] + reflectionException2.getStackTrace());
            }

            return null;
        }
    }

    /**
     * Tries to write a value reflectively.
     *
     * @param value the value to set
     * @param obj the object to update
     * @param fieldId identifier for the field type
     * @return true if the operation was successful, false otherwise
     */
    public static boolean trySetValue(String value, Object obj, int fieldId) {
        try {
            setValue(value, obj, fieldId);
            return true;
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.error(constants[5] + reflectionException2.getStackTrace());
            }else {
                logger.debug(constants[5] + reflectionException2.getStackTrace());

            }

            return false;
        }
    }


    public static String getStringField(Object obj, int fieldId) throws ReflectionException2 {
        return (String) ReflectionUtil.invokeMethod(obj, getterNames[fieldId]);
    }
    public static void setValue(String value, Object obj, int fieldId) throws ReflectionException2 {
        // A null value makes the whole method a no-op, without touching obj.
        if(value != null) {
            if(fieldId == 1) {
                Object sourceData = null, owner = null;

                Object[] args = new Object[] { value };
                String className = obj.getClass().getName();
                // Exact class-name comparison, so a subclass of that class takes the else branch.
                if(className.equals(constants[0])) {
                    ReflectionUtil.invokeMethod(obj, constants[1], setterTypes[fieldId], args);
                }else {

                    owner = ReflectionUtil.invokeMethod(obj, constants[4]);
                    // If the holder lookup returns null, nothing is written and no error is
                    // raised, so trySetValue still reports true.
                    if(owner != null) {

                        sourceData = ReflectionUtil.invokeMethod(owner, getterTargets[fieldId]);
                        // The value is set on the object returned by getterTargets[1] before the
                        // holder itself is considered.
                        ReflectionUtil.invokeMethod(sourceData, setterNames[fieldId], setterTypes[fieldId], args);


                        // When the holder class has the member named by constants[3], the holder
                        // receives the same setter call; otherwise the constants[2] method is
                        // invoked on sourceData. In both cases constants[2] is then invoked on the
                        // holder.
                        if(ReflectionUtil.hasMember(owner.getClass(),  constants[3]))
                        {
                            ReflectionUtil.invokeMethod(owner, setterNames[fieldId], setterTypes[fieldId], args);
                        }else {
                            ReflectionUtil.invokeMethod(sourceData, constants[2]);
                        }
                        ReflectionUtil.invokeMethod(owner, constants[2]);
                    }

                }

            }
            // A separate check rather than else-if; since fieldId holds a single value, at most
            // one of the two branches runs.
            if(fieldId == 0) {
                // For fieldId 0 the holder comes straight from obj, and the setter is called on it
                // without a null check on the holder.
                Object sourceData = ReflectionUtil.invokeMethod(obj, getterTargets[fieldId]);
                ReflectionUtil.invokeMethod(sourceData,
                        setterNames[fieldId],
                        setterTypes[fieldId],
                        new Object[] { value });
            }
        }
    }

    private static char[] scrambleChars(String message) {
        char[] chars = message.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 23;
        }
        return chars;
    }

    private static String unscrambleString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= i % 5 == 0 ? 7 : (i % 5 == 1 ? 19 : (i % 5 == 2 ? 123 : (i % 5 == 3 ? 29 : 23)));
        }
        return new String(chars).intern();
    }
}
