/*
 * Transfers RequestDetail entries onto objects of a target type known only by name, using
 * reflection for every access. The one shared instance is created in the last step of the static
 * block and returned by getInstance. isInstanceOfTarget checks an object against the target type
 * as loaded by that object's own class loader. addRequestInfo and addNamePair first ask the object
 * through isDisabled whether to proceed. If it may, addRequestInfo builds a request-info object in
 * the object's class loader, copies the detail's fields onto it and hands it to a method on the
 * object. Reflection failures are logged or swallowed and never reach the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import org.apache.log4j.Logger;

public class RequestInfoBridge {
    /**
     * Twelve entries used by role: 0 to 3 are the class and method names in
     * createRequestInfoObject, 5, 7 and 9 are method names invoked on the target object, and 4, 6,
     * 8, 10 and 11 are log messages.
     */
    private static final String[] strings;

    static {
        // The static block assigns, in order, className, table entries 0 to 11, the logger and
        // finally the shared instance.
        String[] decodedStrings = new String[12];
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                // Each character is XORed with a key picked by index modulo 5; a one-character
                // array was already XORed once above, so it is transformed twice.
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            className = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[0] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[1] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[2] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[3] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[4] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[5] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[6] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[7] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[8] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[9] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[10] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[11] = decoded;
        }
        strings = decodedStrings;
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x34);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 52 : 78) : 68) : 41) : 15));
            }
            String decoded = new String(buffer).intern();
            logger = Logger.getLogger(decoded);
        }
        // Created eagerly. JVM class initialization runs this block once and blocks other threads
        // until it finishes, so getInstance needs no locking.
        instance = new RequestInfoBridge();
    }

    public static final RequestInfoBridge getInstance() {
        return instance;
    }

    /**
     * A null object returns false before any class lookup.
     */
    public boolean isInstanceOfTarget(Object object) {
        if (object == null) {
            return false;
        }
        Class<?> clazz = null;
        try {
            // The class is looked up through the object's own class loader with initialize set to
            // false, so the check never runs the target's static initializers. A loader that
            // cannot see the type gives a warning and false. Nothing is cached, so every call
            // repeats the lookup.
            clazz = ReflectionUtil.loadClass(className, false, object.getClass().getClassLoader());
        }
        catch (ClassNotFoundException classNotFoundException) {
            logger.warn(strings[11]);
            return false;
        }
        // isInstance also accepts subclasses and implementations of the loaded type.
        return clazz.isInstance(object);
    }

    public boolean isDisabled(Object object) {
        try {
            // The result of the no-argument method is cast to Boolean and unboxed into the
            // primitive return value.
            return (Boolean) ReflectionUtil.invokeMethod(object, strings[7]);
        }
        catch (ReflectionException2 reflectionException) {
            if (!reflectionException.isSuppressed()) {
                logger.warn(strings[6] + object, reflectionException);
            }
            // When the object cannot be queried, it is treated as disabled, so addRequestInfo and
            // addNamePair skip writing to it.
            return true;
        }
    }

    public void addRequestInfo(Object object, RequestDetail requestDetail) {
        if (this.isDisabled(object)) {
            logger.debug(strings[10]);
            return;
        }
        try {
            // The request-info class comes from the object's class loader because a class with the
            // same name from another loader is a different type and would not match the target
            // method's parameter.
            Object requestInfo = this.createRequestInfoObject(requestDetail, ReflectionUtils.getClassLoader(object));
            // The method is looked up with requestInfo.getClass() as its exact parameter type.
            ReflectionUtil.invokeMethod(object, strings[9], new Class[]{requestInfo.getClass()}, new Object[]{requestInfo});
        }
        catch (ReflectionException2 reflectionException) {
            if (!reflectionException.isSuppressed()) {
                // Only the message and the object are logged here; the exception itself is not
                // passed to the logger.
                logger.warn(strings[8] + object);
            }
        }
    }

    /**
     * Mutates the caller's detail: its position stays 0 afterwards, even if the same detail is
     * reused.
     */
    public void addRequestInfoAtStart(Object object, RequestDetail requestDetail) {
        requestDetail.setPosition(0);
        this.addRequestInfo(object, requestDetail);
    }

    /**
     * Reading the detail's getters here triggers their lazy reflective fetch, so a source-backed
     * detail is resolved at this point if it was not already. The values are then passed to the
     * request-info object: name and value to the two-String constructor, then extra, position and
     * flag through three single-argument methods in that order.
     */
    private Object createRequestInfoObject(RequestDetail requestDetail, ClassLoader classLoader)
            throws ReflectionException2 {
        try {
            // Here initialize is true, unlike in isInstanceOfTarget, because an instance is about
            // to be constructed anyway.
            Class<?> clazz = ReflectionUtil.loadClass(strings[3], true, classLoader);
            Object requestInfo = ReflectionUtil.newInstance(clazz, ReflectionConstants.TWO_STRING_PARAMS, new Object[]{requestDetail.getName(), requestDetail.getValue()});
            ReflectionUtil.invokeMethod(requestInfo, strings[2], ReflectionConstants.STRING_PARAM_TYPES, new Object[]{requestDetail.getExtra()});
            // The position is boxed with Integer.valueOf because reflective calls take their
            // arguments as an Object array.
            ReflectionUtil.invokeMethod(requestInfo, strings[1], ReflectionConstants.INT_PARAM_TYPES, new Object[]{Integer.valueOf(requestDetail.getPosition())});
            ReflectionUtil.invokeMethod(requestInfo, strings[0], ReflectionConstants.BOOLEAN_PARAM, new Object[]{requestDetail.getFlag()});
            return requestInfo;
        }
        catch (ClassNotFoundException classNotFoundException) {
            // Wrapping ClassNotFoundException lets addRequestInfo handle every failure with its
            // single ReflectionException2 catch.
            throw new ReflectionException2(classNotFoundException);
        }
    }

    public void addNamePair(Object object, String name, String value) {
        // Unlike addRequestInfo, a disabled object is skipped here without a debug message.
        if (this.isDisabled(object)) {
            return;
        }
        try {
            ReflectionUtil.invokeMethod(object, strings[5], ReflectionConstants.TWO_STRING_PARAMS, new String[]{name, value});
        }
        catch (ReflectionException2 reflectionException) {
            if (!reflectionException.isSuppressed()) {
                logger.warn(strings[4], reflectionException);
            }
        }
    }

    /**
     * Assigned in the static block from its own transformed literal, after the string table.
     */
    private static Logger logger;
    private static final RequestInfoBridge instance;
    /**
     * The target type's name, read only by isInstanceOfTarget.
     */
    private static final String className;
}
