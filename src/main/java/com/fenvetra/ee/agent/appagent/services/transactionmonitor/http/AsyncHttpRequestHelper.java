/*
 * Reads and tags request objects whose types the agent cannot link against, using reflection
 * alone. The address search checks the object itself first, then its declared instance fields from
 * its class up to, but not including, Object. It stops at the first URL, URI with a host, or
 * http(s) string. Header tagging walks fields in the same order and writes into the first
 * non-static Map found, choosing a list or a plain string to match that map's shape. Fields that
 * cannot be read are logged at debug and count as null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Reads and tags the request object of a client whose classes the agent does not link against (asynchronous and
 * load-balancing HTTP clients): the call's address is the first URI or URL the request holds, among its fields or
 * as an absolute address string; the correlation header goes into the first header map it holds.
 */
final class AsyncHttpRequestHelper {

    private AsyncHttpRequestHelper() {
    }

    /** The call of the first of the objects (a target, then its arguments) that holds an address; null for none. */
    static HttpExitCallInfo createExitCallInfo(Logger log, Object target, Object[] args) {
        HttpExitCallInfo info = createExitCallInfo(log, target);
        // Arguments are tried in order only while nothing has been found. For example, a target
        // with no address and args (x, uri) yields the info from uri when x holds none.
        for (int i = 0; info == null && args != null && i < args.length; i++) {
            info = createExitCallInfo(log, args[i]);
        }
        return info;
    }

    static HttpExitCallInfo createExitCallInfo(Logger log, Object request) {
        // The object may itself be the address; a null request yields null.
        HttpExitCallInfo info = fromAddress(request);
        // Subclass fields are searched before superclass fields, and only one level deep. A field
        // holding an object that in turn holds the URI is not followed.
        for (Class<?> c = request == null ? null : request.getClass(); info == null && c != null && c != Object.class;
             c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && (info = fromAddress(read(log, field, request))) != null) {
                    break;
                }
            }
        }
        return info;
    }

    /** Puts the header into the request's header map (as a one-value list where the map holds lists). */
    @SuppressWarnings("unchecked")
    static void addCorrelationHeader(Logger log, Object request, String header) {
        for (Class<?> c = request == null ? null : request.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped, and unreadable fields read as null, so they are
                // passed over.
                Object value = Modifier.isStatic(field.getModifiers()) ? null : read(log, field, request);
                if (value instanceof Map) {
                    Map<Object, Object> headers = (Map<Object, Object>) value;
                    // An empty map's value shape comes from the field's declared generic type; a
                    // non-empty map is judged by its first value.
                    boolean lists = headers.isEmpty() ? holdsLists(field)
                            : headers.values().iterator().next() instanceof Collection;
                    // put replaces any earlier value under the header name. The list is a mutable
                    // ArrayList, so later additions to that entry still work.
                    headers.put(HttpCorrelationHeader.HEADER_NAME,
                            lists ? new ArrayList<String>(Collections.singletonList(header)) : header);
                    // Only the first Map field in search order is written to.
                    return;
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("no header map in " + request);
        }
    }

    /** Whether the field's declared map type has collections as its values. */
    private static boolean holdsLists(Field field) {
        Type type = field.getGenericType();
        if (!(type instanceof ParameterizedType)) {
            return false;
        }
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        // For example, Map<String, List<String>> gives [String, List<String>], whose raw List is a
        // Collection, so the result is true. A raw Map field is not parameterized and gives false.
        Type valueType = args.length == 2 ? args[1] : null;
        if (valueType instanceof ParameterizedType) {
            valueType = ((ParameterizedType) valueType).getRawType();
        }
        return valueType instanceof Class && Collection.class.isAssignableFrom((Class<?>) valueType);
    }

    private static HttpExitCallInfo fromAddress(Object value) {
        if (value instanceof URL) {
            return ExitPointFactory.fromUrl((URL) value);
        }
        if (value instanceof URI && ((URI) value).getHost() != null) {
            return ExitPointFactory.fromUri((URI) value);
        }
        if (value instanceof String && ((String) value).matches("(?i)https?://.+")) {
            try {
                return fromAddress(new URI((String) value));
            } catch (Exception e) {
                // A string that does not parse gives no address rather than an error.
                return null;
            }
        }
        return null;
    }

    private static Object read(Logger log, Field field, Object target) {
        try {
            // A refused setAccessible or a failed get both end in the catch and give null.
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("unreadable field " + field, e);
            }
            return null;
        }
    }
}
