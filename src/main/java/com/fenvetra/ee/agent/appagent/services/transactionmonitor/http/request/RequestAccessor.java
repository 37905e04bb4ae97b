/*
 * Every method takes the container's object as a plain Object and keeps no reference to it, so one
 * accessor can serve every request of its kind. The servlet implementation casts its argument, so
 * isInstanceOfTargetClass is the check that should come first. Each getter is named for what
 * HttpRequestData asks for, and an implementation may answer it from a different request property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How {@link HttpRequestData} reads a container's request (and the servlet that serves it, for the class and
 * display names): by reflection ({@link ReflectiveRequestAccessor}) or, for a request class the engine wove to
 * implement IHttpServletRequest, through the servlet API ({@link ServletRequestAccessor}).
 */
public interface RequestAccessor {

    /**
     * True when this accessor can read the object; the servlet implementation accepts any
     * HttpServletRequest, woven or not.
     */
    boolean isInstanceOfTargetClass(Object request);

    String getClassName(Object request);

    String getSimpleClassName(Object request);

    /**
     * Takes the servlet, not the request, as its argument.
     */
    String getDisplayName(Object request);

    String getUri(Object request);

    int getRemotePort(Object request);

    int getContentLength(Object request);

    String getQueryString(Object request);

    String getBody(Object request);

    String getPathInfo(Object request);

    String getRemoteAddr(Object request);

    String getUserPrincipalName(Object request);

    String getRemoteUser(Object request);

    String getQuery(Object request);

    String getMethod(Object request);

    int getStatusCode(Object request);

    String getHost(Object request);

    int getPort(Object request);

    String getScheme(Object request);

    String getServerName(Object request);

    String getProtocol(Object request);

    String getContextPath(Object request);

    String[] getHeaderValues(Object request, String key);

    Set<String> getHeaderNames(Object request);

    Map<String, String[]> getParameterMap(Object request);

    List<RequestDetail> getCookies(Object request);

    /** The value of the request's cookie of this name (HttpRequestData.getCookieValue), or null. */
    String getParameterValue(Object request, String key);

    Enumeration<String> getHeaders(Object request, String key);

    String getAttribute(Object request, String key);

    List<String> getAttributeNames(Object request);

    String getNestedParameter(Object request, String key);

    Map<String, String> getParameters(Object request);

    String getNestedValueClassName(Object request, String key);

    Enumeration<String> getNestedAttributeNames(Object request);

    /**
     * Reads from the object that getNestedValueClassName looks up, not from the request; in the
     * servlet implementation that object is the session.
     */
    String getNestedParameterValue(Object nestedValue, String key);

    String getFieldAsString(Object request, String field);

    /**
     * The only method here that writes to the request.
     */
    void setAttribute(Object request, String name, Object value);
}
