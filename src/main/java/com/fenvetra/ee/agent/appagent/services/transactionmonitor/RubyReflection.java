/*
 * Reads a JRuby object's attribute by reflectively invoking callMethod with the attribute name,
 * then converts the result to the requested Java class through the value's own toJava method. The
 * typed getters differ only in the target class and in how a null or unexpected converted value is
 * mapped. A failure of either reflective call surfaces as ReflectionException2.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * Reads the attributes of JRuby objects without linking to JRuby: the attribute's reader is called on the Ruby object
 * (callMethod) and its value converted to the Java type asked for (toJava); a Ruby nil is null.
 */
public final class RubyReflection {

    /**
     * No instances; the class offers static helpers only.
     */
    private RubyReflection() {
    }

    /** The Ruby value the object's reader of that name returns. */
    public static Object getObject(Object rubyObject, String name) throws ReflectionException2 {
        return ReflectionUtil.invokeMethod(rubyObject, "callMethod", ReflectionConstants.STRING_PARAM_TYPES,
                new Object[]{name});
    }

    public static String getString(Object rubyObject, String name) throws ReflectionException2 {
        Object value = toJava(getObject(rubyObject, name), String.class);
        // Null stays null; otherwise the converted object's toString is returned.
        return value == null ? null : value.toString();
    }

    /** The attribute as a number, or the default when it is nil. */
    public static int getInt(Object rubyObject, String name, int defaultValue) throws ReflectionException2 {
        Object value = toJava(getObject(rubyObject, name), Integer.class);
        // Any result that is not a Number, null included, yields the default; e.g. a converted 5
        // gives 5, and nil gives defaultValue. Values beyond the int range are narrowed by
        // intValue.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /** Ruby truth: false for nil and false. */
    public static boolean getBoolean(Object rubyObject, String name) throws ReflectionException2 {
        // Only a result equal to Boolean.TRUE gives true; null and every other result give false.
        return Boolean.TRUE.equals(toJava(getObject(rubyObject, name), Boolean.class));
    }

    private static Object toJava(Object rubyValue, Class<?> type) throws ReflectionException2 {
        // A null reader result skips the second reflective call.
        if (rubyValue == null) {
            return null;
        }
        return ReflectionUtil.invokeMethod(rubyValue, "toJava", ReflectionConstants.CLASS_PARAM, new Object[]{type});
    }
}
