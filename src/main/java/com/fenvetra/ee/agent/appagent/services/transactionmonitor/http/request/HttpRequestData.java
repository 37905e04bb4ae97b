/*
 * Holds the data of one intercepted request for the transaction monitor. attach binds a request, a
 * target and a name, and most getters then fetch one value through a RequestAccessor and cache it
 * in a field until reset clears everything for reuse. The accessor starts as the reflective
 * singleton and is replaced by a ServletRequestAccessor when the request implements
 * IHttpServletRequest. When the value from getServletName equals one fixed message, the request is
 * not marked and the monitor does not ask for container parameters, then parameters and header
 * names come from a map parsed out of the getContextPath value by splitValues and unescape.
 * getNetworkCall combines four cached values into a NetworkCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkExitPointSource;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpRequestData extends AbstractInterceptorBase implements NetworkExitPointSource {

    public final static String CONSTANT_J = decrypt(toCharArray2(""));
    public final static String CONSTANT_I = decrypt(toCharArray2(""));
    public final static String CONSTANT_G = decrypt(toCharArray2(""));
    public final static String CONSTANT_H = decrypt(toCharArray2(""));
    public final static String CONSTANT_K = decrypt(toCharArray2(""));

    /**
     * Fixed strings read by index: log formats, toString pieces, the character-entity names at 14
     * to 17 and the comparison value at index 2. Code elsewhere uses these indexes, so entries
     * must not be reordered.
     */
    private final static String messages[] = {
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
            decrypt(toCharArray2("")),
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

    private static final Logger LOG = Logger.getLogger(decrypt(toCharArray2("")));
    /**
     * Filled by getCookieName; getNetworkCall reads the field directly, so it passes null unless
     * getCookieName ran first.
     */
    protected String cookieName;
    private String displayName;
    /**
     * calculated requestUrl.
     */
    protected String requestUrl;
    private String authTypeValue;
    protected String servletName;
    private String authType;
    /**
     * Zero means not loaded, so a request whose real value is 0 is fetched again on each call; the
     * same holds for remotePort and contentLength.
     */
    private int port;
    private String remoteAddr;
    private String remoteHost;
    /**
     * parameter list.
     */
    private List<RequestDetail> parameterList;
    /**
     * Cached by getHeaderNameSet; EMPTY_SET counts as not loaded, so an empty result is rebuilt on
     * every call.
     */
    private Set<String> headerNames;
    private String method;
    private String protocol;
    private String queryString;
    private String pathInfo;
    private String contextPath;
    /**
     * Zero or negative means not loaded; getMethodCode asks the accessor again for as long as it
     * returns such a value.
     */
    private int methodCode = 0;
    private String protocolName;
    private int remotePort;
    private String queryStringValue;
    private int contentLength;
    /**
     * async request.
     */
    public boolean async;

    /**
     * The name of the target of this transaction.
     */
    protected String requestName;
    /**
     * The class object responsible for processing this transaction.
     */
    protected Class targetClass;
    /**
     * The object that processed the request.
     */
    protected Object target;
    /**
     * Raw request given to attach; every accessor call receives it as its first argument.
     */
    protected Object request;
    /**
     * secure.
     */
    public boolean secure;
    private static final Set<String> EMPTY_SET = CollectionUtils2.emptySet();
    /**
     * Once true it stays true until reset or setMarked(false); a false result is checked again on
     * every isMarked call.
     */
    private boolean marked;
    /**
     * Search and replacement pairs applied in order by unescape; the first pair turns its match
     * into a space and every other pair deletes its match.
     */
    private static String[][] replacements = new String[][]{{decrypt(toCharArray2("")), " "},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""},
            {decrypt(toCharArray2("")), ""}};

    /**
     * Built by loadHeaderMap; it is null both before loading and when getContextPath gave null, so
     * in that case loading is tried again on each use.
     */
    private Map<String, String[]> headerMap;
    /**
     * Static initializers run in text order, so messages exists before buildCharEntities reads it
     * here.
     */
    private static final Map<String, Character> charEntities = buildCharEntities();


    /**
     * Created in attach; isMarked dereferences it, so isMarked must not run before attach or after
     * reset.
     */
    private RequestFieldReader fieldReader;

    private boolean flagged = false;
    private boolean requestExists;

    /**
     * Maps messages 14 to 17 to the characters <, >, " and ', for lookupChar.
     */
    private static Map<String, Character> buildCharEntities() {
        Map map = new HashMap();
        map.put(messages[17], '<');
        map.put(messages[16], '>');
        map.put(messages[14], '"');
        map.put(messages[15], '\'');
        return map;
    }


    protected RequestAccessor accessor;


    /**
     * Uses the shared ReflectiveRequestAccessor until attach sees a servlet request.
     */
    public HttpRequestData() {
        this(ReflectiveRequestAccessor.getInstance());
    }


    /**
     * Lets a subclass supply its own accessor.
     */
    protected HttpRequestData(RequestAccessor rl) {
        accessor = rl;
    }

    /**
     * target must be non-null because its class is read at once. attach does not clear cached
     * values, so reset must run before a reused instance is attached again. reset leaves the
     * accessor in place, so a non-servlet request keeps whichever accessor was set before,
     * possibly one from an earlier attach.
     */
    public HttpRequestData attach(Object request, Object target, String name) {

        this.targetClass = target.getClass();
        this.target = target;
        this.request = request;
        this.requestName = name;
        fieldReader = new RequestFieldReader(this.request);
        boolean om = this.request instanceof IHttpServletRequest;
        if (om) {
            IHttpServletRequest iRequest = (IHttpServletRequest) this.request;
            this.accessor = new ServletRequestAccessor(iRequest, LOG);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(messages[5], this.request, om ? messages[3] : messages[4]));
        }
        return this;
    }

    @Override
    public void reset() {
        // AgentFlags.counter is read before the fields are cleared; if it is nonzero,
        // AgentFlags.toggle is flipped at the end.
        int flag = AgentFlags.counter;

        this.cookieName = null;
        this.displayName = null;
        this.requestUrl = null;
        this.authTypeValue = null;
        this.servletName = null;
        this.authType = null;
        this.port = 0;
        this.remoteAddr = null;
        this.remoteHost = null;
        this.parameterList = null;
        this.headerNames = null;
        this.method = null;
        this.protocol = null;
        this.protocolName = null;
        this.remotePort = 0;
        this.queryString = null;
        this.queryStringValue = null;
        this.contentLength = 0;
        this.contextPath = null;
        this.pathInfo = null;
        this.methodCode = 0;
        this.requestName = null;
        this.targetClass = null;
        this.target = null;
        this.request = null;
        this.secure = false;
        this.async = false;
        this.headerMap = null;
        this.marked = false;
        this.fieldReader = null;
        this.flagged = false;
        this.requestExists = false;

        if (flag != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }


    /**
     * Simple class name of the target from the accessor, or an empty string when no target is
     * attached.
     */
    public String getTargetBody() {


        if (this.target != null) {
            return accessor.getSimpleClassName(this.target);
        }
        return "";
    }

    public String getCookieName() {


        // Cached only while a target exists; with no target it stays null.
        if (this.target != null && this.cookieName == null) {

            this.cookieName = accessor.getClassName(this.target);
        }
        return this.cookieName;
    }


    public Object getRequest() {

        return this.request;
    }


    /**
     * If the request URL ends with messages[6], the text after its last '/' is returned; a URL
     * with no slash comes back whole, since lastIndexOf gives -1 and -1 + 1 is 0. Otherwise the
     * accessor's display name of the target is cached and returned.
     */
    public String getRequestName() {


        String absoluteUrl = getRequestUrl();


        if (StringUtils.isNotEmpty(absoluteUrl) && absoluteUrl.endsWith(messages[6])) {
            return absoluteUrl.substring(absoluteUrl.lastIndexOf('/') + 1);
        }

        if (this.displayName == null) {
            this.displayName = accessor.getDisplayName(this.target);
        }
        return displayName;
    }


    /**
     * Cached from the accessor's getRemoteUser. Several methods call equals on this result, so
     * they need it to be non-null.
     */
    public String getServletName() {

        if (servletName == null) {
            servletName = accessor.getRemoteUser(this.request);
        }
        return servletName;
    }


    /**
     * Cached from the accessor's getQueryString; subclasses override this, and getRequestName
     * reads it through the override.
     */
    public String getRequestUrl() {


        if (requestUrl == null) {
            requestUrl = this.accessor.getQueryString(this.request);
        }
        return requestUrl;
    }


    /**
     * Cached from the accessor's getBody; a null result is fetched again on the next call.
     */
    public String getAuthTypeValue() {


        if (authTypeValue == null) {
            authTypeValue = this.accessor.getBody(this.request);
        }
        return authTypeValue;
    }


    public String getRemoteAddr() {

        if (remoteAddr == null) {
            remoteAddr = this.accessor.getRemoteAddr(this.request);

        }
        return remoteAddr;
    }


    /**
     * Cached from the accessor's getUserPrincipalName.
     */
    public String getRemoteHost() {
        if (remoteHost == null) {
            remoteHost = this.accessor.getUserPrincipalName(this.request);

        }
        return remoteHost;
    }

    /**
     * Cached from the accessor's getUri.
     */
    public String getAuthType() {
        if (authType == null) {
            authType = this.accessor.getUri(this.request);

        }
        return authType;
    }

    public int getPort() {


        if (port == 0) {
            port = this.accessor.getRemotePort(this.request);
        }
        return port;
    }

    /**
     * Cached from the accessor's getContentLength.
     */
    public int getMethodCode() {

        if (this.methodCode == 0 || this.methodCode < 0) {
            methodCode = this.accessor.getContentLength(this.request);
        }

        return methodCode;
    }


    /**
     * When the servlet name differs from messages[2], the request is marked or the monitor wants
     * container parameters, the accessor is asked, but only for names in getHeaderNameSet, and
     * other names give null. Otherwise the value comes from the parsed map. The monitor is fetched
     * on each call here, while getHeaderNameSet uses the scope field.
     */
    public String[] getHeaderValues(String m) {
        TransactionMonitor un = TransactionMonitorService3.getTransactionMonitor();
        String[] key = null;


        if (!this.getServletName().equals(messages[2]) || this.isMarked() || un.useContainerParameters()) {
            if (getHeaderNameSet().contains(m)) {
                key = this.accessor.getHeaderValues(this.request, m);
            }
        } else {
            key = lookupHeaderValues(m);
        }
        return key;
    }


    /**
     * Applies the same source choice as getHeaderValues, but the accessor is asked for the whole
     * map without a name filter.
     */
    public Map<String, String[]> getParameterMap() {

        Map<String, String[]> key = null;


        TransactionMonitor un = TransactionMonitorService3.getTransactionMonitor();


        boolean om = this.getServletName().equals(messages[2]);
        if (!om || this.isMarked() || un.useContainerParameters()) {
            key = this.accessor.getParameterMap(this.request);
        } else {
            key = getHeaderMap();
        }
        return key;

    }

    /**
     * Cached from the accessor's getQuery.
     */
    public String getMethod() {

        if (method == null) {
            method = this.accessor.getQuery(this.request);
        }

        return method;
    }


    /**
     * Cached from the accessor's getMethod into protocolName; the protocol field is never used.
     */
    public String getProtocol() {


        if (protocolName == null) {
            protocolName = this.accessor.getMethod(this.request);
        }
        return protocolName;
    }


    public int getRemotePort() {

        if (remotePort == 0) {
            remotePort = this.accessor.getStatusCode(this.request);
        }

        return remotePort;
    }


    public String getQueryString() {


        if (queryStringValue == null) {
            queryStringValue = this.accessor.getHost(this.request);
        }

        return queryStringValue;
    }


    public int getContentLength() {


        if (contentLength == 0) {
            contentLength = this.accessor.getPort(this.request);
        }
        return contentLength;
    }


    /**
     * Every part except cookieName comes through its getter and is loaded on demand.
     */
    public NetworkCall getNetworkCall() {
        String protocolValue = getProtocol();
        int remotePortValue = getRemotePort();
        String queryValue = getQueryString();
        int lengthValue = getContentLength();
        return new NetworkCall(messages[0], protocolValue, remotePortValue, queryValue, lengthValue, cookieName);
    }


    /**
     * Cached from the accessor's getServerName into the queryString field.
     */
    public String getPathInfo() {

        if (queryString == null) {
            queryString = this.accessor.getServerName(this.request);
        }
        return queryString;
    }

    /**
     * Cached from the accessor's getProtocol into pathInfo; loadHeaderMap parses this value.
     */
    public String getContextPath() {


        if (pathInfo == null) {
            pathInfo = this.accessor.getProtocol(this.request);
        }

        return pathInfo;
    }

    public String getServletPath() {


        if (contextPath == null) {
            contextPath = this.accessor.getContextPath(this.request);
        }
        return contextPath;
    }

    /**
     * Cached list from the accessor's getCookies.
     */
    public List<RequestDetail> getParameters() {


        if (parameterList == null) {

            parameterList = this.accessor.getCookies(this.request);
        }

        return parameterList;
    }

    /**
     * Linear search for the first entry with exactly this name; null when none matches. When
     * AgentFlags.counter is nonzero, only the first entry is checked.
     */
    public String getHeaderValue(String m) {
        int flag = AgentFlags.counter;

        for (RequestDetail detail : getParameters()) {
            if (detail.getName().equals(m)) {
                return detail.getValue();
            }
            if (flag != 0) {
                break;
            }
        }

        return null;
    }


    /**
     * Gets the name of the target of this request.
     *
     * @return the name of the target object
     */

    public String getTargetName() {
        return this.requestName;
    }

    /**
     * Gets the target object that processed the request.
     *
     * @return the object responsible for processing the request.
     */
    public Object getTarget() {
        return this.target;
    }


    /**
     * Class name through ReflectionUtil, or an empty string before attach or after reset.
     */
    public String getTargetClassName() {


        if (targetClass != null) {
            return ReflectionUtil.getClassName(targetClass);
        }

        return "";
    }


    /**
     * Gets the target class of this request
     *
     * @return the target class of this request
     */
    public Class getTargetClass() {

        return this.targetClass;
    }


    /**
     * This and the methods that follow pass straight to the accessor without caching, so each call
     * reaches the request again.
     */
    public String getAttributeValue(String key) {
        String m = key;

        return this.accessor.getAttribute(this.request, m);
    }

    public Enumeration<String> getAttributeNames(String add) {


        return this.accessor.getHeaders(this.request, add);
    }


    public List<String> getHeaderNamesList() {

        return this.accessor.getAttributeNames(this.request);
    }

    public String getParameterValue(String key) {

        String m = key;

        return this.accessor.getNestedParameter(this.request, m);
    }

    public String getCookieValue(String key) {
        String m = key;
        return this.accessor.getParameterValue(this.request, m);
    }

    public String getHeaderName(String key) {
        String xk = key;
        return this.accessor.getNestedValueClassName(this.request, xk);
    }

    public Enumeration<String> getHeaderEnumeration() {
        return this.accessor.getNestedAttributeNames(this.request);
    }

    /**
     * A cached set is reused unless it is the shared empty set. On the accessor path, a nonzero
     * AgentFlags.counter replaces the accessor result with the parsed-map set.
     */
    public Set<String> getHeaderNameSet() {


        if (this.headerNames != null && this.headerNames != EMPTY_SET) {
            return this.headerNames;
        } else {

            if (!this.getServletName().equals(messages[2]) || this.isMarked() || scope.useContainerParameters()) {

                headerNames = this.accessor.getHeaderNames(this.request);
                if (AgentFlags.counter != 0) {
                    headerNames = buildHeaderNameSet();
                }
            } else {
                headerNames = buildHeaderNameSet();

            }
            return this.headerNames;
        }
    }


    public boolean isSecure() {
        return secure;
    }


    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isAsync() {
        return async;
    }


    public void setAsync(boolean async) {

        this.async = async;
    }


    /**
     * The getters it calls can fetch and cache values as a side effect. When AgentFlags.toggle is
     * set, counter + 1 is stored back into AgentFlags.counter.
     */
    @Override
    public String toString() {
        int flag = AgentFlags.counter;

        StringBuilder builder = new StringBuilder();

        builder.append(ReflectionUtils.getShortClassName(getClass()) + messages[8]).append(messages[7]).append(this.getServletName());

        builder.append(messages[10]).append(this.getCookieName());

        builder.append(messages[11]).append(this.getRequestName());

        builder.append(messages[9]).append(this.getTargetClassName());

        builder.append(messages[13]).append(this.getTargetName());

        builder.append(messages[12]);
        String result = builder.toString();
        if (AgentFlags.toggle) {
            flag++;
            AgentFlags.counter = flag;
        }
        return result;

    }


    public void setAttribute(String name, Object value) {
        this.accessor.setAttribute(this.request, name, value);
    }

    /**
     * Lazily asks fieldReader, so it needs attach first.
     */
    public boolean isMarked() {

        if (marked == false) {
            marked = fieldReader.matches();
        }
        return marked;
    }

    public void setMarked(boolean m) {

        this.marked = m;
    }

    /**
     * Null when the servlet name does not match messages[2], when no map could be parsed, or when
     * the name is absent.
     */
    public String[] lookupHeaderValues(String m) {
        String[] key = null;

        if (this.getServletName().equals(messages[2])) {
            loadHeaderMap();
            if (headerMap != null) {
                key = headerMap.get(m);
            }
        }
        return key;
    }

    /**
     * Null, not an empty map, when the servlet name does not match.
     */
    public Map<String, String[]> getHeaderMap() {
        if (this.getServletName().equals(messages[2])) {
            loadHeaderMap();
            return headerMap;
        }

        return null;

    }

    /**
     * Field initializer runs at each construction. getHeaderNameSet uses it, and setScope can swap
     * it.
     */
    private TransactionMonitor scope = TransactionMonitorService3.getTransactionMonitor();


    public void setScope(TransactionMonitor un) {
        this.scope = un;
    }

    /**
     * Copies the parsed map's keys; otherwise returns EMPTY_SET, which getHeaderNameSet treats as
     * not loaded.
     */
    private
    Set<String> buildHeaderNameSet() {
        Set key = EMPTY_SET;
        if (this.getServletName().equals(messages[2])) {
            loadHeaderMap();
            if (this.headerMap != null) {
                key = new HashSet(this.headerMap.keySet());
            }

        }
        return key;
    }

    /** Whether the entry point bound this request to the thread's caller trace entry (applyStateFlags). */
    public void setRequestExists(boolean requestExists) {
        this.requestExists = requestExists;
    }

    /** The request was bound to a caller trace entry: when the transaction nested in it ends, it goes back to the thread. */
    public boolean isRollbackPending() {
        return requestExists;
    }

    public boolean isFlagged() {
        return flagged;
    }


    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }


    /**
     * Synchronized so two threads cannot parse at once; the null check inside makes a later caller
     * reuse the first result.
     */
    private synchronized void loadHeaderMap() {
        int flag = AgentFlags.counter;

        if (headerMap == null) {
            if (this.getServletName().equals(messages[2])) {
                Map<String, String[]> m = null;
                String key = null;
                key = getContextPath();
                if (key != null) {
                    m = new HashMap<String, String[]>();
                    // Each part is split into name and value; parts that do not give exactly two
                    // pieces are dropped. Values are unescaped before they are stored.
                    String[] pairs = splitValues(key);
                    for (String pair : pairs) {
                        String[] nv = StringSplitter.split(pair, "");
                        if (nv.length == 2) {
                            String[] values = m.get(nv[0]);
                            String jo = unescape(nv[1]);
                            if (values == null) {
                                m.put(nv[0], new String[]{jo});
                                if (flag == 0)
                                    continue;
                            }

                            // Repeated names grow their array by one copy, so {v1} becomes {v1,
                            // v2} and the order of appearance is kept.
                            String[] extended = new String[values.length + 1];
                            System.arraycopy(values, 0, extended, 0, values.length);
                            extended[extended.length - 1] = jo;
                            m.put(nv[0], extended);
                        }
                        if (flag != 0)
                            break;
                    }
                }
                // Stays null when getContextPath returned null, so the next call parses again.
                this.headerMap = m;
            }
        }
    }

    /**
     * Splits the given text into parts, resolving short character entities on the way.
     *
     * @param creator the text to split
     * @return the parts
     */
    private static String[] splitValues(String creator) {
        int flag = AgentFlags.counter;

        List<String> nv = new ArrayList();
        StringBuilder remaining = new StringBuilder(creator);
        StringBuilder current = null;
        int index;
        // Each pass moves the text before the next separator into current, removes it with the
        // separator, and then looks for a short entity name right after it.
        while ((index = StringUtils.indexOf(remaining, "")) >= 0) {
            if (current == null) {
                current = new StringBuilder();
            }
            if (index > 0) {
                String fragment = StringUtils.substring(remaining, index);
                current.append(fragment);
            }
            remaining.delete(0, index + 1);
            // Text ending in a separator stops here; current may still hold text, and the code
            // after the loop emits it.
            if (remaining.length() == 0 && flag == 0) {
                break;
            }

            index = StringUtils.indexOf(remaining, "");
            char entity = 0;
            // Only names of 1 to 4 characters are tried as entities.
            if ((index > 0) && (index <= 4)) {
                String key = StringUtils.substring(remaining, index);
                // This name is dropped from the text without adding a character, so entity stays 0
                // and the part ends.
                if (key.equals(messages[1])) {
                    remaining.delete(0, index + 1);
                    if (flag != 0) {

                        entity = lookupChar(key);
                        if (entity > 0) {
                            remaining.delete(0, index + 1);
                        }
                    }
                } else {
                    entity = lookupChar(key);
                    if (entity > 0)
                        remaining.delete(0, index + 1);
                }
            }


            // A known entity is added as its character and the part continues into the next pass;
            // anything else closes the part.
            if (entity > 0) {
                current.append(entity);
                if (flag != 0) {
                    nv.add(current.toString());
                    current = null;
                }

            } else {
                nv.add(current.toString());
                current = null;
            }
            if (flag != 0)
                break;
        }

        // Leftover text after the last separator joins the final part.
        if (remaining.length() > 0) {
            if (current == null) {
                current = new StringBuilder();
            }
            current.append(remaining);
        }
        if (current != null) {
            nv.add(current.toString());
        }

        return CollectionUtils2.toArray(nv, new String[nv.size()]);


    }

    /**
     * Returns 0 for unknown names; callers test for a value above 0.
     */
    private static char lookupChar(String key) {
        char result = (char) 0;
        Character character = charEntities.get(key);
        if (character != null) {
            result = character;
        }
        return result;
    }

    /**
     * Replaces metacharacters within the input string.
     * If no metacharacters, returns original input string.
     */
    private
    String unescape(String value) {
        // Pairs are applied in order, so later pairs see the output of earlier ones. A nonzero
        // AgentFlags.counter applies only the first pair.
        int flag = AgentFlags.counter;
        String result = value;
        for (String[] strings : replacements) {

            result = StringSplitter.replace(result, strings[0],
                    strings[1]);
            if (flag != 0)
                break;

        }


        return result;
    }

    private static
    char[] toCharArray2(String o) {
        // A one-character input gets an extra XOR with 0x2d before decrypt runs.
        char[] chars = o.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x2d;
        return chars;
    }

    private static
    String decrypt(char[] chars) {
        // Each character is XORed with a key chosen by its position, and the result is interned.
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= xorKey(i);
        }
        return new String(chars).intern();
    }

    private static
    int xorKey(int position) {
        // The key repeats every five positions; for example, position 7 gives 7 % 5 = 2, which
        // selects the third case.
        switch (position % 5) {
            case 0:
                return 0x30;
            case 1:
                return 0x10;
            case 2:
                return '\112';
            case 3:
                return 'm';
            default:
                return '\055';
        }
    }


}
