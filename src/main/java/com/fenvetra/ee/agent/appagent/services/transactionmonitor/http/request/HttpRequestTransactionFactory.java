/*
 * Variant of HttpRequestData that reads a few values by calling named methods on the raw request
 * through ReflectionUtil instead of the accessor. getRequestUrl and getServletName first fetch a
 * nested object from the request and cache it in requestObject, then call a named method on that
 * object. getMethodCode reads a Long from a nested header object and narrows it to int. Reflection
 * failures are logged as warnings and give null or -1. Remote host and remote address are always
 * empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class HttpRequestTransactionFactory extends HttpRequestData {


    private static Logger logger = Logger.getLogger(decrypt(toCharArray2("")));


    /**
     * Cached by loadRequestObject. reset is not overridden, so a reused instance keeps the nested
     * object from the previous request.
     */
    private Object requestObject;
    private static final String messages[] = {
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2(""))

    };


    /**
     * Reads the first value of the named attribute through reflection.
     */
    @Override
    public String getAttributeValue(String key) {
        // Checks the target, not the request, before making reflective calls on the request.
        if (target == null) {
            return null;
        }
        try {

            Object[] xo = (Object[]) ReflectionUtil.invokeMethod(this.request, messages[3], ReflectionConstants.STRING_PARAM_TYPES, new Object[]{key});
            // A null or empty array gives null; otherwise the value comes from a named method on
            // the first element.
            if (xo == null || xo.length <= 0) {
                return null;
            }
            return (String) ReflectionUtil.invokeMethod(xo[0], messages[5]);
        } catch (ReflectionException2 ex) {

            logger.warn(messages[4], ex);
        }

        return null;
    }

    @Override
    public String getRequestUrl() {
        try {
            loadRequestObject();
            return (String) ReflectionUtil.invokeMethod(this.requestObject, messages[9]);
        } catch (ReflectionException2 ex) {
            logger.warn(messages[8], ex);
        }


        return null;
    }

    @Override
    public String getServletName() {

        try {
            loadRequestObject();
            return (String) ReflectionUtil.invokeMethod(this.requestObject, messages[6]);
        } catch (ReflectionException2 ex) {
            logger.warn(messages[0], ex);
        }

        return null;
    }

    @Override
    public int getMethodCode() {
        // -1 is returned when the header object is missing or reflection fails; the parent treats
        // a negative value as not loaded, but this override never caches.
        int code = -1;
        try {
            Object requestHeaders = ReflectionUtil.invokeMethod(this.request, messages[2]);
            if (requestHeaders != null) {
                Object length = ReflectionUtil.invokeMethod(requestHeaders, messages[1]);
                // intValue keeps the low 32 bits, so lengths above Integer.MAX_VALUE do not
                // survive the narrowing.
                code = new Long(((Long) length).longValue()).intValue();
            }
        } catch (ReflectionException2 ex) {
            logger.warn(messages[0], ex);
        }


        return code;
    }


    /**
     * Always blank.
     */
    @Override
    public String getRemoteHost() {
        return "";

    }

    /**
     * Always blank.
     */
    @Override
    public String getRemoteAddr() {
        return "";
    }

    private void loadRequestObject() throws ReflectionException2 {
        // Only a non-null result is kept, so a null nested object makes every later call try
        // again.
        if (requestObject == null)
            this.requestObject = ReflectionUtil.invokeMethod(this.request, messages[7]);
    }

    /**
     * These helpers hide the parent's static ones and use different XOR constants, so this class's
     * strings are built with its own keys.
     */
    private static char[] toCharArray2(String o) {
        char[] chars = o.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x62;
        return chars;
    }

    private static String decrypt(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= xorKey(i);
        }
        return new String(chars).intern();
    }

    private static int xorKey(int position) {
        switch (position % 5) {
            case 0:
                return 9;
            case 1:
                return 100;
            case 2:
                return 0x76;
            case 3:
                return 0x48;
            default:
                return '\142';
        }
    }
}
