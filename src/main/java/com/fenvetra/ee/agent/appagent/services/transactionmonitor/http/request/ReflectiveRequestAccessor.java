/*
 * Reads HTTP request data from request objects whose class is not known at compile time, by
 * calling methods whose names are held in static string constants through ReflectionUtil. Most
 * accessors call one named method, sometimes with a String or boolean argument, and cast the
 * result. On a ReflectionException2 they log a message from the messages table unless the
 * exception is suppressed, then return a fallback such as "", 0 or null. Display names are cached
 * per class name in a shared ConcurrentHashMap. The nested accessors first fetch an inner object
 * by calling requestObjectMethod with false, then look keys up on that object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A RequestAccessor implementation which works for request objects which are of an unknown type.
 */
public class ReflectiveRequestAccessor implements RequestAccessor
{

    // These are all fields to get at the data in a request.

    private static final String principalHolderField = decodeString(toXorChars(""));
    /**
     * Each constant is a method or field name handed to ReflectionUtil. Every one is built at
     * class initialization by passing a literal through toXorChars and then decodeString. Those
     * helpers are static and read no static fields, so the order of these declarations does not
     * affect their values.
     */
    private static final String targetClassName = decodeString(toXorChars(""));
    private static final String nestedAttributesMethod = decodeString(toXorChars(""));
    private static final String portField = decodeString(toXorChars(""));
    private static final String cookiesField = decodeString(toXorChars(""));
    private static final String attributeMethod = decodeString(toXorChars(""));
    private static final String pathInfoField = decodeString(toXorChars(""));
    private static final String headerNamesField = decodeString(toXorChars(""));
    private static final String serverNameField = decodeString(toXorChars(""));
    private static final String requestObjectMethod = decodeString(toXorChars(""));
    private static final String parameterMapField = decodeString(toXorChars(""));
    private static final String methodField = decodeString(toXorChars(""));
    private static final String headerValuesField = decodeString(toXorChars(""));
    private static final String remoteAddrField = decodeString(toXorChars(""));
    private static final String remoteUserField = decodeString(toXorChars(""));
    private static final String queryField = decodeString(toXorChars(""));
    private static final String contextPathField = decodeString(toXorChars(""));
    private static final String nameProperty = decodeString(toXorChars(""));
    private static final String displayNameField = decodeString(toXorChars(""));
    private static final String bodyField = decodeString(toXorChars(""));
    private static final String authorityField = decodeString(toXorChars(""));
    private static final String hostField = decodeString(toXorChars(""));
    private static final String cookieHolderField = decodeString(toXorChars(""));
    private static final String statusCodeField = decodeString(toXorChars(""));
    private static final String secureField = decodeString(toXorChars(""));
    private static final String headersMethod = decodeString(toXorChars(""));
    private static final String schemeField = decodeString(toXorChars(""));
    private static final String remoteHostField = decodeString(toXorChars(""));
    private static final String uriField = decodeString(toXorChars(""));
    private static final String parameterGetterMethod = decodeString(toXorChars(""));
    /**
     * Unlike the other name constants, queryStringField and spareString are public, so code
     * outside this class can read them.
     */
    public static final String queryStringField = decodeString(toXorChars(""));
    private static final String remotePortField = decodeString(toXorChars(""));
    private static final String protocolField = decodeString(toXorChars(""));
    private static final String authTypeField = decodeString(toXorChars(""));
    private static final String contentLengthField = decodeString(toXorChars(""));
    private static final String simpleNameField = decodeString(toXorChars(""));
    public static final String spareString = decodeString(toXorChars(""));
    private static final String attributeNamesMethod = decodeString(toXorChars(""));

    /**
     * Accessors pick their log prefixes from this array by index, so reordering or removing
     * entries changes the text other methods log. Several accessors share an index: 5 and 23 are
     * each used by more than one method.
     */
    private static final String[] messages = new String[]{
            /* 0 */ decodeString(toXorChars("")),
            /* 1 */ decodeString(toXorChars("")),
            /* 2 */ decodeString(toXorChars("")),
            /* 3 */ decodeString(toXorChars("")),
            /* 4 */ decodeString(toXorChars("")),
            /* 5 */ decodeString(toXorChars("")),
            /* 6 */ decodeString(toXorChars("")),
            /* 7 */ decodeString(toXorChars("")),
            /* 8 */ decodeString(toXorChars("")),
            /* 9 */ decodeString(toXorChars("")),
            /* 10 */ decodeString(toXorChars("")),
            /* 11 */ decodeString(toXorChars("")),
            /* 12 */ decodeString(toXorChars("")),
            /* 13 */ decodeString(toXorChars("")),
            /* 14 */ decodeString(toXorChars("")),
            /* 15 */ decodeString(toXorChars("")),
            /* 16 */ decodeString(toXorChars("")),
            /* 17 */ decodeString(toXorChars("")),
            /* 18 */ decodeString(toXorChars("")),
            /* 19 */ decodeString(toXorChars("")),
            /* 20 */ decodeString(toXorChars("")),
            /* 21 */ decodeString(toXorChars("")),
            /* 22 */ decodeString(toXorChars("")),
            /* 23 */ decodeString(toXorChars("")),
            /* 24 */ decodeString(toXorChars("")),
            /* 25 */ decodeString(toXorChars("")),
            /* 26 */ decodeString(toXorChars("")),
            /* 27 */ decodeString(toXorChars("")),
            /* 28 */ decodeString(toXorChars("")),
            /* 29 */ decodeString(toXorChars("")),
            /* 30 */ decodeString(toXorChars("")),
            /* 31 */ decodeString(toXorChars("")),
            /* 32 */ decodeString(toXorChars("")),

    };

    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    // parameters for reflective calls.

    private static final Class[] stringParamTypes = new Class[] { String.class };
    /**
     * booleanParamTypes and falseArgs are always used together, to call requestObjectMethod with a
     * single boolean false argument.
     */
    private static final Class[] booleanParamTypes = new Class[] { boolean.class };
    private static final Object[] falseArgs = new Object[] { Boolean.FALSE };
    /**
     * Parameter types for the two-argument (String, Object) call made in setAttribute.
     */
    private static final Class[] setterParamTypes = new Class[]{ String.class, Object.class };

    // Strategies for obtaining a displayName

    private static final String[] fieldNames = new String[]{
            simpleNameField,
            displayNameField
    };


    /**
     * Cache of information about the various request classes being monitored.
     */
    private static Map<String, RequestCacheEntry> cache = new ConcurrentHashMap<String, RequestCacheEntry>();


    // --------------------------------------------------

    private static final ReflectiveRequestAccessor instance = new ReflectiveRequestAccessor();

    /**
     * Returns one shared instance. Every cache and constant is static, so the instance carries no
     * state of its own.
     */
    public static final ReflectiveRequestAccessor getInstance()
    {
        return instance;
    }

    @Override
    public boolean isInstanceOfTargetClass(Object request)
    {
        // A null request is never an instance of the target class, so the method returns false
        // before any class loading is attempted.
        if (request == null)
        {
            return false;
        }
        Class clazz;
        try
        {
            // The target class is loaded through the request's own class loader. A same-named
            // class loaded by a different loader would be a distinct Class, and isInstance would
            // report false for it.
            clazz = ReflectionUtil.loadClass(targetClassName, false, request.getClass().getClassLoader());
        } catch (ClassNotFoundException e)
        {
            // When the target class cannot be found, a warning is logged and the request is
            // treated as not matching.
            logger.warn(messages[26]);
            return false;
        }
        return clazz.isInstance(request);
    }

    @Override
    public String getClassName(Object request)
    {
        // The request must be non-null; getClass() on null throws NullPointerException.
        // getDisplayName uses this name as its cache key.
        return request.getClass().getName();
    }

    @Override
    public String getSimpleClassName(Object request)
    {
        return request.getClass().getSimpleName();
    }

    @Override
    public String getDisplayName(Object request)
    {
        RequestCacheEntry entry;
        // The cache is keyed by fully qualified class name, so every request of the same class
        // shares one entry. The get and the put are separate calls, so two threads can each create
        // an entry for a new class; the later put replaces the earlier one.
        entry = cache.get(getClassName(request));

        if (entry == null)
        {
            entry = new RequestCacheEntry();
            cache.put(getClassName(request), entry);
        }

        // Once displayName is set it is never recomputed. Whatever the first call stored,
        // including the fallback written after an exception, is returned for that class from then
        // on.
        if (entry.displayName != null)
        {
            return entry.displayName;
        }

        try
        {
            // messages[2] and messages[3] are type names given to ReflectionUtil.isInstanceOf. The
            // first branch calls the displayNameField method. The second passes fieldNames, in the
            // order simpleNameField then displayNameField, to invokeFirst. Any other request falls
            // back to its simple class name.
            if (ReflectionUtil.isInstanceOf(messages[2], request))
            {
                entry.displayName = (String) ReflectionUtil.invokeMethod(request, displayNameField);
            } else if (ReflectionUtil.isInstanceOf(messages[3], request))
            {
                entry.displayName = (String) ReflectionUtil.invokeFirst(request, fieldNames);
            }
            else
            {
                entry.displayName = request.getClass().getSimpleName();
            }
        }
        catch (Exception e)
        {
            // Any exception lands here, including a ClassCastException when the reflected result
            // is not a String. The simple class name is then stored and cached.
            logger.warn(messages[1] + getClassName(request) + messages[4] + e.getMessage());
            entry.displayName = request.getClass().getSimpleName();
        }

        return entry.displayName;
    }

    @Override
    public String getUri(Object request)
    {
        try {
            // Returns "" only when reflection fails; a null returned by the reflected method is
            // passed through as null.
            return (String)ReflectionUtil.invokeMethod(request, uriField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[27] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public int getRemotePort(Object request)
    {
        try {
            // The reflected result is unboxed from Integer. When reflection fails the port is
            // reported as 0.
            return (Integer) ReflectionUtil.invokeMethod(request, remotePortField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[24] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return 0;
        }
    }

    @Override
    public int getContentLength(Object request)
    {
        try {
            Object object = ReflectionUtil.invokeMethod(request, contentLengthField);
            // Both a null result and a negative length become 0; for example, a reflected value of
            // -1 is returned as 0.
            if (object == null) return 0;
            int contentLength = (Integer) object;
            // negative lengths are reported as 0
            if (contentLength < 0) contentLength = 0;
            return contentLength;
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[32] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return 0;
        }
    }

    @Override
    public String getQueryString(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, queryStringField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[25] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public String getBody(Object request)
    {
        try {
            // Uses toString() rather than a cast, so a body of any type is converted to text.
            return ReflectionUtil.invokeMethod(request, bodyField).toString();
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[29] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public String getPathInfo(Object request)
    {
        try {
            // Like getBody, this converts the result with toString() instead of casting it to
            // String.
            return ReflectionUtil.invokeMethod(request, pathInfoField).toString();
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[12] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public String getRemoteAddr(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, remoteAddrField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[15] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }


    @Override
    public String getUserPrincipalName(Object request)
    {
        try {
            // Takes two steps: it first obtains the principal object from the request, then reads
            // its nameProperty.
            Object principal = ReflectionUtil.invokeMethod(request, principalHolderField);
            if (principal != null)
            {
                return (String)ReflectionUtil.invokeMethod(principal, nameProperty);
            }
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[30] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
        // Reached only when the principal is null; this returns messages[31], while a reflection
        // failure returns "".
        return messages[31];
    }


    @Override
    public String getRemoteUser(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, remoteUserField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[5] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public String getQuery(Object request)
    {
        try {
            // Shares log prefix messages[5] with getRemoteUser, getScheme, getServerName,
            // getProtocol and getContextPath, so their warnings begin with the same text.
            return (String)ReflectionUtil.invokeMethod(request, queryField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[5] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }


    @Override
    public String getMethod(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, methodField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[0] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public int getStatusCode(Object request)
    {
        try {
            // The reflected result is unboxed from Integer; 0 is returned when reflection fails.
            return (Integer)ReflectionUtil.invokeMethod(request, statusCodeField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[17] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return 0;
        }
    }

    @Override
    public String getHost(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, hostField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[28] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public int getPort(Object request)
    {
        try {
            // Returns 0 when reflection fails, so a 0 port can also mean the lookup failed.
            return (Integer)ReflectionUtil.invokeMethod(request, portField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[6] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return 0;
        }
    }


    @Override
    public String getScheme(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, schemeField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[5] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public String getServerName(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, serverNameField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[5] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public String getProtocol(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, protocolField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[5] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }

    @Override
    public String getContextPath(Object request)
    {
        try {
            return (String)ReflectionUtil.invokeMethod(request, contextPathField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[5] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }


    @Override
    public String[] getHeaderValues(Object request, String key)
    {
        try {
            // Uses ReflectionConstants.STRING_PARAM_TYPES, not the local stringParamTypes, to pass
            // the single key argument. Both a null result and a failure return null.
            Object result = ReflectionUtil.invokeMethod(request, headerValuesField, ReflectionConstants.STRING_PARAM_TYPES, new Object[] { key });
            if (result == null) return null;
            return (String[]) result;
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                // Unlike most accessors, this one logs at error level and puts the header key into
                // the message.
                logger.error(messages[13] + key + messages[14], reflectionException2);
            }
            return null;
        }
    }

    @Override
    public Set<String> getHeaderNames(Object request)
    {
        // A HashSet collapses duplicate header names and does not keep their order. The caller
        // always gets a set, never null; it is empty, or only partly filled, when reflection
        // fails.
        Set<String> headers = new HashSet<String>();
        try {
            Enumeration e = (Enumeration)ReflectionUtil.invokeMethod(request, headerNamesField);
            while (e.hasMoreElements())
            {
                headers.add((String) e.nextElement());
            }
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[16] +
                        reflectionException2.getMessage(), reflectionException2);
            }
        }


    return headers;
    }

    @Override
    public Map<String, String[]> getParameterMap(Object request)
    {
        try {
            // Unchecked cast of the reflected result. null is returned when reflection fails, and
            // the warning uses the same prefix as getHeaderNames.
            return (Map<String, String[]>)ReflectionUtil.invokeMethod(request, parameterMapField);
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[16] +
                        reflectionException2.getMessage(), reflectionException2);
            };
        }
        return null;
    }

    @Override
    public List<RequestDetail> getCookies(Object request)
    {
        // Each element of the reflected array becomes a RequestDetail that pairs the element's
        // nameProperty value with the element itself. A failure on any element ends the loop, and
        // the cookies collected so far are returned.
        List<RequestDetail> cookies = new ArrayList<RequestDetail>();
        try {
            Object[] array = (Object[])ReflectionUtil.invokeMethod(request, cookiesField);
            if (array != null)
            {
                for (Object o : array)
                {
                    RequestDetail detail = new RequestDetail(
                    (String)ReflectionUtil.invokeMethod(o, nameProperty), o);
                    cookies.add(detail);
                }
            }
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[18] +
                        reflectionException2.getMessage(), reflectionException2);
            }
        }
        return cookies;
    }

    /** The value of the request's cookie of this name, or null. */
    @Override
    public String getParameterValue(Object request, String key)
    {
        // Builds the full cookie list on every call and returns the first match, so among
        // duplicate names the earliest cookie wins. key must be non-null, because key.equals is
        // called on it.
        for (RequestDetail cookie : getCookies(request))
        {
            if (key.equals(cookie.getName()))
            {
                return cookie.getValue();
            }
        }
        return null;
    }

    @Override
    public Enumeration<String> getHeaders(Object request, String key)
    {
        try {
            // Calls the headersMethod with the key as its only String argument. null is returned
            // when reflection fails.
            return (Enumeration<String>)ReflectionUtil.invokeMethod(request, headersMethod, stringParamTypes, new Object[] { key });
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[23] +
                        reflectionException2.getMessage(), reflectionException2);
            };
        }
        return null;
    }


    @Override
    public String getAttribute(Object request, String key)
    {
        try {
            // The result is cast to String; "" is returned only when reflection fails.
            return (String)ReflectionUtil.invokeMethod(request, attributeMethod, stringParamTypes, new Object[] { key });
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[23] +
                        reflectionException2.getMessage(), reflectionException2);
            }
        }
        return "";
    }

    @Override
    public List<String> getAttributeNames(Object request)
    {
        List<String> attrs = new ArrayList<String>();
        try {
            // Each attribute name is turned into text with toString(). The list keeps the
            // enumeration's order and any duplicates.
            Enumeration e = (Enumeration)ReflectionUtil.invokeMethod(request, attributeNamesMethod);
            while (e.hasMoreElements())
            {
                attrs.add(e.nextElement().toString());
            }
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[23] +
                        reflectionException2.getMessage(), reflectionException2);
            }
        }
        return attrs;
    }



    // find the value of key in the object obtained from the request
    @Override
    public String getNestedParameter(Object request, String key)
    {
        try
        {
            String p = null;
            // When key ends with messages[11], it is split into a lookup key and a field name for
            // getFieldAsString. For example, supposing "cart.items.size()" passed this test: '('
            // is at index 15 and the last '.' before it is at 10. That gives p = "size()" and key
            // = "cart.items". If there is no '(' or no '.' before it, p0 is -1 and substring(0,
            // -1) throws, which the catch below turns into "".
            if (key.endsWith(messages[11]))
            {
                // Split at the last dot which is before the '('
                int p0 = key.lastIndexOf('.', key.indexOf('('));
                p = key.substring(p0 + 1);
                key = key.substring(0, p0);
            }

            // The inner request object is obtained by calling requestObjectMethod with false. A
            // null result short-circuits to "".
            Object rdo = ReflectionUtil.invokeMethod(request, requestObjectMethod, booleanParamTypes, falseArgs);

            if (rdo == null)
            {
                return "";
            }

            Object result = ReflectionUtil.invokeMethod(rdo, parameterGetterMethod, stringParamTypes, new Object[] { key });

            if (result == null)
            {
                return "";
            }

            // Without a split suffix the value's toString() is returned. Otherwise p, parentheses
            // included, is handed to getFieldAsString as a field name.
            if (p == null) return result.toString();
            // Apply the "getter".
            return getFieldAsString(result, p);
        } catch (Exception e)
        {
            // This catches every Exception, not only ReflectionException2, so it also covers a
            // failed key split and failed casts. Those cases log and return "".
            logger.warn(messages[9] + key + messages[10] + request + "" + e.getMessage(), e);
            return "";
        }
    }

    @Override
    public Map<String, String> getParameters(Object request)
    {
        return null;
    }

    @Override
    public String getNestedValueClassName(Object request, String key)
    {
        try
        {
            // Uses the same inner-object lookup as getNestedParameter but does no suffix splitting
            // on key.
            Object rdo = ReflectionUtil.invokeMethod(request, requestObjectMethod, booleanParamTypes, falseArgs);
            if (rdo == null)
            {
                return "";
            }
            Object o = ReflectionUtil.invokeMethod(rdo, parameterGetterMethod, stringParamTypes, new Object[] {key});
            if (o == null)
            {
                return "";
            }

            // A String value is returned as itself, not as its class name. Any other non-null
            // value yields its fully qualified class name.
            if (o instanceof String)
            {
                return o.toString();
            }
            return o.getClass().getName();
        } catch (Exception e) {
            logger.warn(messages[23] + e.getMessage(), e);
            return "";
        }
    }

    @Override
    public Enumeration<String> getNestedAttributeNames(Object request)
    {
        try
        {
            // Returns null both when the inner object is null and on any exception, so callers
            // cannot tell these cases apart.
            Object rdo = ReflectionUtil.invokeMethod(request, requestObjectMethod, booleanParamTypes, falseArgs);
            if (rdo == null)
            {
                return null;
            }
            return (Enumeration<String>)ReflectionUtil.invokeMethod(rdo, nestedAttributesMethod);
        } catch (Exception e) {
            logger.warn(messages[23] + e.getMessage(), e);
            return null;
        }
    }


    @Override
    public String getNestedParameterValue(Object nestedValue, String key)
    {
        try
        {
            String p = null;
            // Applies the same split as getNestedParameter, but looks the key up on the given
            // nestedValue directly. Only ReflectionException2 is caught here, so a key whose '('
            // has no '.' before it throws StringIndexOutOfBoundsException to the caller.
            if (key.endsWith(messages[11]))
            {
                // Split at the last dot which is before the '('
                int p0 = key.lastIndexOf('.', key.indexOf('('));
                p = key.substring(p0 + 1);
                key = key.substring(0, p0);
            }

            Object result = ReflectionUtil.invokeMethod(nestedValue, parameterGetterMethod, stringParamTypes, new Object[] { key });

            if (result == null)
            {
                return "";
            }

            if (p != null) return getFieldAsString(result, p);
            return result.toString();
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[22] +
                        reflectionException2.getMessage(), reflectionException2);
            }
            return "";
        }
    }



    @Override
    public String getFieldAsString(Object request, String field)
    {
        try {
            // Reads a field rather than calling a method. String.valueOf turns a null field value
            // into "null", while a failed lookup returns messages[21].
            return String.valueOf(ReflectionUtil.getFieldValue(request, field));
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                logger.warn(messages[20] + field + messages[19]);
            }
            return messages[21];
        }
    }

    /**
     * These package-private helpers do not log or supply defaults; ReflectionException2 propagates
     * to the caller.
     */
    static String getAuthority(Object request) throws ReflectionException2
    {
        return (String)ReflectionUtil.invokeMethod(request, authorityField);
    }

    static String getRemoteHostName(Object request) throws ReflectionException2
    {
        return (String)ReflectionUtil.invokeMethod(request, remoteHostField);
    }

    static Boolean isSecure(Object request) throws ReflectionException2
    {
        // The result is cast to Boolean without unboxing, so a null from the reflected method is
        // returned as null.
        return (Boolean)ReflectionUtil.invokeMethod(request, secureField);
    }

    @Override
    public void setAttribute(final Object request, String name, Object value)
    {
        try {
            // The setter's method name comes from messages[8], not from a name constant. It is
            // called with (name, value), typed as (String, Object).
            ReflectionUtil.invokeMethod(request, messages[8], setterParamTypes, new Object[] { name, value });
        } catch (ReflectionException2 reflectionException2) {
            if (!reflectionException2.isSuppressed()) {
                // Failures are logged at error level together with the request's class name.
                // Nothing is returned, so the caller cannot tell that the attribute was not set.
                logger.error(messages[7] +
                        request.getClass().getName(), reflectionException2);
            }
        }
    }



    // --------------------------------------------------------

    private static char[] toXorChars(String s) {
        // toCharArray gives a fresh array, so the literal itself is never changed. Only a
        // one-character string is changed here: its single char is XORed with 124. Longer and
        // empty strings pass through unchanged.
        char[] c = s.toCharArray();
        // Because decodeString XORs position 0 again, a one-character literal is XORed twice: once
        // here and once there.
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 124);
        }
        return c;
    }

    private static String decodeString(char[] input) {
        // no need for synchronization
        char[] chars;
        // chars and input are the same array, so changes made through buffer below show up in new
        // String(input).
        int length = (chars = input).length;
        for (int i = 0; length > i; i++) {
            char[] buffer = chars;
            int index = i;
            char current = buffer[index];
            char key;
            // The XOR key is chosen by position modulo 5, so five fixed keys repeat along the
            // string. For example, index 7 gives 7 % 5 = 2 and uses the case 2 key.
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 124;
                    break;
            };

            // XOR is its own inverse, so applying the same key at the same position again would
            // restore the original character.
            char decoded = (char) (current ^ key);
            buffer[index] = decoded;
        }
        // intern() returns the canonical shared String, so equal constants built here are the same
        // String object.
        return new String(input).intern();
    }

}
