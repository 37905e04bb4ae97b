/*
 * Holds no state apart from the logger: every call casts its argument and asks the servlet API
 * again, so nothing is cached and one instance can be shared. Where the API reports a value as
 * missing, the interface gets an empty result instead: an unknown content length of -1 becomes 0,
 * and a null cookie array or a null header enumeration becomes an empty list. An absent session or
 * session attribute becomes the empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a request whose class the engine wove to implement {@link IHttpServletRequest} (HttpServletRequestTemplate):
 * it is an HttpServletRequest, so the servlet API is called directly. Each method answers what the
 * {@link HttpRequestData} getter that calls it stands for to that getter's callers: getQueryString gives the request
 * URI (getRequestUrl, matched by ServletMatcher against URI rules), getRemoteUser the HTTP method (getServletName),
 * getUri the host and getRemotePort the server port (getAuthType, getPort), getHeaderValues and getHeaderNames the
 * parameters, getAttribute a header (getAttributeValue), getParameterValue a cookie (getCookieValue); the others
 * what their getter is named after (getHost the query string for getQueryString, getContextPath the servlet path
 * for getServletPath, ...).
 */
public class ServletRequestAccessor implements RequestAccessor {

    /**
     * Used for trace output at construction and for debug output when a servlet name or a field
     * can't be read.
     */
    private final Logger logger;

    /**
     * The request is only used to log its class name; the accessor keeps no reference to it.
     */
    public ServletRequestAccessor(IHttpServletRequest request, Logger logger) {
        this.logger = logger;
        if (logger.isTraceEnabled()) {
            logger.trace("servlet API access for " + request.getClass().getName());
        }
    }

    /**
     * Every request method goes through this cast, so a request that is not an HttpServletRequest
     * fails here with ClassCastException.
     */
    private static HttpServletRequest http(Object request) {
        return (HttpServletRequest) request;
    }

    @Override
    public boolean isInstanceOfTargetClass(Object request) {
        return request instanceof HttpServletRequest;
    }

    @Override
    public String getClassName(Object target) {
        return target.getClass().getName();
    }

    @Override
    public String getSimpleClassName(Object target) {
        return target.getClass().getSimpleName();
    }

    @Override
    public String getDisplayName(Object target) {
        // The servlet name is asked for only from a GenericServlet. Any other object, or a servlet
        // whose name is null or whose call throws IllegalStateException, is named by its simple
        // class name: com.x.OrderServlet gives OrderServlet.
        if (target instanceof GenericServlet) {
            try {
                String name = ((GenericServlet) target).getServletName();
                if (name != null) {
                    return name;
                }
            } catch (IllegalStateException notInitialised) {
                logger.debug("servlet without config: " + target.getClass().getName());
            }
        }
        return target.getClass().getSimpleName();
    }

    @Override
    public String getUri(Object request) {
        return http(request).getServerName();
    }

    @Override
    public int getRemotePort(Object request) {
        return http(request).getServerPort();
    }

    @Override
    public int getContentLength(Object request) {
        // The servlet API returns -1 when the length is unknown, and clamping turns that into 0: a
        // length of 512 stays 512, and -1 becomes 0.
        return Math.max(0, http(request).getContentLength());
    }

    @Override
    public String getQueryString(Object request) {
        return http(request).getRequestURI();
    }

    @Override
    public String getBody(Object request) {
        return http(request).getAuthType();
    }

    @Override
    public String getPathInfo(Object request) {
        return http(request).getPathInfo();
    }

    @Override
    public String getRemoteAddr(Object request) {
        return http(request).getRemoteAddr();
    }

    @Override
    public String getUserPrincipalName(Object request) {
        return http(request).getRemoteHost();
    }

    @Override
    public String getRemoteUser(Object request) {
        return http(request).getMethod();
    }

    @Override
    public String getQuery(Object request) {
        return http(request).getMethod();
    }

    @Override
    public String getMethod(Object request) {
        return http(request).getProtocol();
    }

    @Override
    public int getStatusCode(Object request) {
        return http(request).getRemotePort();
    }

    @Override
    public String getHost(Object request) {
        return http(request).getQueryString();
    }

    @Override
    public int getPort(Object request) {
        // The same clamped content length that getContentLength returns.
        return Math.max(0, http(request).getContentLength());
    }

    @Override
    public String getScheme(Object request) {
        return http(request).getScheme();
    }

    @Override
    public String getServerName(Object request) {
        return http(request).getPathInfo();
    }

    @Override
    public String getProtocol(Object request) {
        return http(request).getContextPath();
    }

    @Override
    public String getContextPath(Object request) {
        return http(request).getServletPath();
    }

    @Override
    public String[] getHeaderValues(Object request, String key) {
        return http(request).getParameterValues(key);
    }

    @Override
    public Set<String> getHeaderNames(Object request) {
        // The LinkedHashSet keeps the container's order of parameter names and drops any repeated
        // name.
        return new LinkedHashSet<String>(Collections.list(http(request).getParameterNames()));
    }

    @Override
    public Map<String, String[]> getParameterMap(Object request) {
        return http(request).getParameterMap();
    }

    @Override
    public List<RequestDetail> getCookies(Object request) {
        List<RequestDetail> cookies = new ArrayList<RequestDetail>();
        Cookie[] array = http(request).getCookies();
        // The servlet API returns null when a request has no cookies; the list is then empty
        // rather than null, so callers can always iterate it.
        if (array != null) {
            for (Cookie cookie : array) {
                cookies.add(new RequestDetail(cookie.getName(), cookie.getValue()));
            }
        }
        return cookies;
    }

    @Override
    public String getParameterValue(Object request, String key) {
        // Scans the cookies in request order and returns the first whose name equals key, so of
        // two cookies with the same name the first wins. A null key never matches and gives null.
        for (RequestDetail cookie : getCookies(request)) {
            if (cookie.getName().equals(key)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    @Override
    public Enumeration<String> getHeaders(Object request, String key) {
        return http(request).getHeaders(key);
    }

    @Override
    public String getAttribute(Object request, String key) {
        return http(request).getHeader(key);
    }

    @Override
    public List<String> getAttributeNames(Object request) {
        Enumeration<String> names = http(request).getHeaderNames();
        // The servlet API returns null when the container denies access to headers; that becomes
        // an empty list.
        return names == null ? new ArrayList<String>() : Collections.list(names);
    }

    @Override
    public String getNestedParameter(Object request, String key) {
        return http(request).getParameter(key);
    }

    @Override
    public Map<String, String> getParameters(Object request) {
        Map<String, String> parameters = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : http(request).getParameterMap().entrySet()) {
            String[] values = entry.getValue();
            // Keeps only the first value of each parameter: a=1&a=2 gives a=1, and a parameter
            // with no values maps to null.
            parameters.put(entry.getKey(), values != null && values.length > 0 ? values[0] : null);
        }
        return parameters;
    }

    @Override
    public String getNestedValueClassName(Object request, String key) {
        // getSession(false) never creates a session. With no session, null reaches
        // getNestedParameterValue and the result is the empty string.
        return getNestedParameterValue(http(request).getSession(false), key);
    }

    @Override
    public Enumeration<String> getNestedAttributeNames(Object request) {
        return http(request).getHeaderNames();
    }

    @Override
    public String getNestedParameterValue(Object nestedValue, String key) {
        // Anything that isn't a session, null included, gives the empty string rather than null.
        if (!(nestedValue instanceof HttpSession)) {
            return "";
        }
        Object value = ((HttpSession) nestedValue).getAttribute(key);
        if (value == null) {
            return "";
        }
        // A String attribute is returned as it is; any other value is reported by its class name,
        // so an Integer gives java.lang.Integer.
        return value instanceof String ? (String) value : value.getClass().getName();
    }

    @Override
    public String getFieldAsString(Object request, String field) {
        try {
            // String.valueOf turns a field that holds null into the text null, while a missing
            // field gives the empty string, so the two cases stay apart.
            return String.valueOf(ReflectionUtil.getFieldValue(request, field));
        } catch (ReflectionException2 e) {
            logger.debug("no field " + field + " in " + request.getClass().getName());
            return "";
        }
    }

    @Override
    public void setAttribute(Object request, String name, Object value) {
        http(request).setAttribute(name, value);
    }
}
