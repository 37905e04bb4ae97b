/*
 * Builds requests to the controller, sends them over one shared HTTP connection, and reads both
 * replies and requests received on the controller side into the same attributes-plus-entries
 * model. configure should run first to set the shared connection, scheme and account; each request
 * copies the account when it is built, and send falls back to a plain connection if configure
 * never ran. Subclasses store objects with putObject and putObjects, which encode them
 * reflectively into RequestEntry trees, and read them with getObject, getObjects and getArray,
 * which decode the trees into new instances. toXml writes the tree and populate and readEntry
 * parse it back, so both sides depend on the same tag and name constants.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.resolver.ControllerInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RequestEntry;
import com.fenvetra.ee.rest.RestRequestParseException;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.httpclient.HttpConnection;
import com.fenvetra.ee.util.httpclient.RequestInfo;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ServiceProvider;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base of the agent's requests to the controller and of the replies read back from them.
 * <p>
 * A request holds named values (attributes) and a list of entries, each with a name, values of its own and
 * nested entries. Objects such as events, snapshots and configuration travel as entries built from their fields:
 * an entry names the object's class, its simple fields become its values, and its arrays, collections, maps and
 * nested objects become nested entries named after the field. The body is XML, one form for every request and
 * reply, with names kept as text so that any name survives:
 * {@code <request><a n="name">value</a><e n="entry"><a n="class">...</a>...</e></request>}.
 * A request is posted to {@code http(s)://host:port/controller/<simple name of its class>}.
 */
public class BaseRequest implements ControllerRequest {

    public static final String CONTENT_TYPE = "application/xml";
    public static final String BASE_PATH = "/controller/";
    /**
     * Tag and attribute names of the XML form; toXml writes them and populate and readEntry read
     * them, so any change must be made on both sides at once.
     */
    static final String ROOT = "request";
    static final String ATTRIBUTE = "a";
    static final String ENTRY = "e";
    static final String NAME = "n";
    /**
     * Value key that holds the runtime class name of an encoded object; decode uses it to build a
     * subclass of the declared type.
     */
    static final String CLASS = "class";
    static final String VALUE = "value";
    /**
     * Map entries carry their key under this name and their value under VALUE, either as text or
     * as nested entries named VALUE.
     */
    static final String KEY = "key";
    private static final String NODE_ID = "nodeId";
    private static final String MACHINE_ID = "machineId";
    private static final String ACCOUNT = "account";
    private static final String TIMESTAMP = "timestamp";
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";
    private static final String DUMP = "dump";
    private static final String EVENT = "event";
    private static final String PIGGY_BACK = "piggyBack";
    /**
     * Only classes whose names start with this prefix are encoded field by field and instantiated
     * by decode; other non-simple, non-container objects are dropped on encode and read back as
     * null.
     */
    private static final String OWN_PACKAGES = "com.fenvetra.";
    /**
     * Used both as the connection timeout and as the idle limit passed to closeIdleConnections.
     */
    private static final int TIMEOUT_MS = 60000;

    /**
     * Shared by every request; volatile so that a connection swapped in by configure is seen by
     * sending threads. send reads it once, so one request uses one connection throughout.
     */
    private static volatile HttpConnection connection;
    /**
     * Set by configure; getUrl uses it unless setSecure overrode it for a single request.
     */
    private static volatile String scheme = "http";
    /**
     * Copied into a request only when the request is constructed, so requests built earlier keep
     * their old account or none.
     */
    private static volatile String account;

    protected AgentLogger log;
    /**
     * Last segment of the URL; it defaults to the concrete subclass's simple name, so renaming a
     * request class changes the path it posts to unless a subclass assigns its own.
     */
    protected String requestPath = getClass().getSimpleName();
    /**
     * Remote address of the sender; set by the servlet constructor.
     */
    protected String requestSource;
    private String host;
    private int port;
    /**
     * Insertion-ordered so toXml writes attributes in the order they were first set; setting an
     * existing name again keeps its position.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<RequestEntry> entries = new ArrayList<RequestEntry>();
    /**
     * Names that getElementMap reads; setPairKeys changes them for this instance only, and
     * encoding always uses the KEY and VALUE constants instead.
     */
    private String keyName = KEY;
    private String valueName = VALUE;
    /**
     * When true, toXml adds newlines and two-space indentation; populate skips the resulting
     * whitespace text nodes, so both forms read back alike.
     */
    private boolean formatted;
    /**
     * Null means the scheme from configure is used; true or false forces https or http for this
     * request alone.
     */
    private Boolean secure;

    /**
     * Sets how every request reaches the controller: SSL or not, trusting the certificates of the key store (the
     * JDK's trusted certificates when it is null), and the account requests are made for. Idle connections are
     * closed every minute on the scheduler.
     */
    public static void configure(ControllerInfo info, AgentLogger logger, boolean ssl, KeyStore keyStore,
                                 EnvironmentInfo scheduler) throws ConfigurationException {
        // Stays null for plain HTTP, and HttpConnection then gets no SSL context.
        SSLContext sslContext = null;
        if (ssl) {
            // The context is built before any shared field is touched, so a failure here throws
            // with the previous connection, scheme and account left in place.
            try {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trust.getTrustManagers(), null);
            } catch (Exception e) {
                logger.error("SSL to the controller could not be set up", e);
                throw new ConfigurationException("SSL to the controller could not be set up", e);
            }
        }
        final HttpConnection newConnection = new HttpConnection(logger, sslContext, TIMEOUT_MS);
        HttpConnection old = connection;
        // The new connection is published before the old one is closed, so a send starting from
        // this point picks up the new connection.
        connection = newConnection;
        scheme = ssl ? "https" : "http";
        // A null info clears the account, so requests built afterwards carry no account attribute.
        account = info == null ? null : info.getAccount();
        if (old != null) {
            // A failure to close the old connection is only logged at debug level; configuration
            // still succeeds.
            try {
                old.close();
            } catch (java.io.IOException e) {
                logger.debug("closing the previous controller connection", e);
            }
        }
        // Without a scheduler no idle cleanup runs. The task first runs 60 seconds after this call
        // and then every 60 seconds, and is bound to this call's connection rather than to
        // whichever connection is current later.
        if (scheduler != null) {
            scheduler.scheduleAtFixedRate(new Task() {
                public void run() {
                    newConnection.closeIdleConnections(TIMEOUT_MS);
                }
            }, 60, 60, AgentTimeUnit.SECONDS);
        }
    }

    /**
     * Common start of every constructor: only the logger is set, and attributes and entries start
     * empty.
     */
    protected BaseRequest(AgentLogger log) {
        this.log = log;
    }

    /**
     * A request to the controller at host:port about the given machine (none when it is empty).
     */
    protected BaseRequest(String host, int port, String machineId, AgentLogger log) {
        this(log);
        this.host = host;
        this.port = port;
        // A null or empty machine id adds no attribute rather than an empty one.
        if (machineId != null && machineId.length() > 0) {
            setAttribute(MACHINE_ID, machineId);
        }
        // Reads the static account at construction time, so a later configure does not change this
        // request.
        if (account != null) {
            setAttribute(ACCOUNT, account);
        }
    }

    /**
     * Reads a request the controller side received.
     */
    protected BaseRequest(HttpServletRequest request, AgentLogger log) throws RestRequestParseException {
        this(log);
        this.requestSource = request.getRemoteAddr();
        // Any read or parse failure comes back as RestRequestParseException wrapping the cause.
        parseRequest(request);
    }

    /**
     * Reads the controller's reply.
     *
     * @throws ControllerException when the reply is empty or not in the request form
     */
    protected BaseRequest(ControllerResponse response, AgentLogger log) throws ControllerException {
        this(log);
        // A null response gives the message "empty reply from the controller"; an empty one also
        // appends ": " and its error message.
        if (response == null || response.isEmpty()) {
            throw new ControllerException("empty reply from the controller"
                    + (response == null ? "" : ": " + response.getErrorMessage()));
        }
        try {
            // Any exception from parsing or populating, runtime ones included, is wrapped, so
            // callers only ever see ControllerException.
            populate(XmlUtil.parse(response.getResponseBody()));
        } catch (Exception e) {
            throw new ControllerException("unreadable reply from the controller", e);
        }
    }

    /** Reads the body of a request the controller side received. */
    protected void parseRequest(HttpServletRequest request) throws RestRequestParseException {
        try {
            populate(XmlUtil.parse(request.getInputStream()));
        } catch (Exception e) {
            throw new RestRequestParseException(e);
        }
    }

    /** Takes the attributes and entries of a document in the request form. */
    protected void populate(Document document) {
        // Only direct children of the root are read: attribute elements become attributes and
        // entry elements are read recursively, while other elements and text nodes are ignored. A
        // repeated attribute name keeps its last value, and getTextContent returns the text with
        // entities resolved, which undoes escape.
        Element root = document.getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element el = (Element) n;
            if (ATTRIBUTE.equals(el.getTagName())) {
                attributes.put(el.getAttribute(NAME), el.getTextContent());
            } else if (ENTRY.equals(el.getTagName())) {
                entries.add(readEntry(el));
            }
        }
    }

    private static RequestEntry readEntry(Element el) {
        // Reads the same shape recursively: an entry's attribute elements become its values and
        // its entry elements become children, in document order.
        RequestEntry entry = new RequestEntry(el.getAttribute(NAME), new LinkedHashMap<String, String>());
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                if (ATTRIBUTE.equals(child.getTagName())) {
                    entry.getAttributes().put(child.getAttribute(NAME), child.getTextContent());
                } else if (ENTRY.equals(child.getTagName())) {
                    entry.getChildren().add(readEntry(child));
                }
            }
        }
        return entry;
    }

    public void setAttribute(String name, String value) {
        // Null removes the attribute, so nothing is written for it rather than an empty element.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    Map<String, String> getAttributeMap() {
        return attributes;
    }

    protected long getLongAttribute(String name) {
        String value = attributes.get(name);
        // A missing or empty value gives 0; other non-numeric text throws NumberFormatException.
        // Example: "1700" gives 1700.
        return value == null || value.length() == 0 ? 0L : Long.parseLong(value);
    }

    protected boolean getBooleanAttribute(String name) {
        // Only the text true, in any case, gives true; a missing, empty or other value gives
        // false.
        return Boolean.parseBoolean(attributes.get(name));
    }

    /** Names the values of an entry that {@link #getElementMap} reads as key and as value. */
    public void setPairKeys(String keyName, String valueName) {
        this.keyName = keyName;
        this.valueName = valueName;
    }

    public void addElement(String name, Map attrs) {
        // Keys and values become text through String.valueOf; a null value is kept in the entry,
        // but writeAttribute leaves it out of the XML. Entries of the same name are added, never
        // replaced, unlike with putObjects, and a null map throws NullPointerException.
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Iterator it = attrs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            values.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        entries.add(new RequestEntry(name, values));
    }

    public List<RequestEntry> getEntries() {
        return entries;
    }

    /**
     * @return for every entry of that name, its key value mapped to its value value (see {@link #setPairKeys})
     */
    public Map<String, String> getElementMap(String name, RESTArgumentType type) {
        // An entry whose key value repeats overwrites the earlier one while keeping its position,
        // and an entry without the key value gives a null key. Example with the default names:
        // entries {key=a, value=1} and {key=b, value=2} give {a=1, b=2}.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (RequestEntry entry : entries) {
            if (entry.getName().equals(name)) {
                map.put(entry.getAttributes().get(keyName), entry.getAttributes().get(valueName));
            }
        }
        return map;
    }

    public void setFormatted(boolean formatted) {
        this.formatted = formatted;
    }

    /** @return the request in its XML form */
    public String toXml() {
        // Attributes are written before entries, at every level; with formatting off there is no
        // whitespace between tags at all.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        newLine(sb, 0);
        sb.append('<').append(ROOT).append('>');
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            writeAttribute(sb, e.getKey(), e.getValue(), 1);
        }
        for (RequestEntry entry : entries) {
            writeEntry(sb, entry, 1);
        }
        newLine(sb, 0);
        sb.append("</").append(ROOT).append('>');
        return sb.toString();
    }

    /**
     * Recurses one level deeper for each nested entry; the entry's own values come before its
     * children, and names and values are escaped.
     */
    private void writeEntry(StringBuilder sb, RequestEntry entry, int depth) {
        newLine(sb, depth);
        sb.append('<').append(ENTRY).append(' ').append(NAME).append("=\"");
        escape(sb, entry.getName());
        sb.append("\">");
        for (Map.Entry<String, String> e : entry.getAttributes().entrySet()) {
            writeAttribute(sb, e.getKey(), e.getValue(), depth + 1);
        }
        for (RequestEntry child : entry.getChildren()) {
            writeEntry(sb, child, depth + 1);
        }
        newLine(sb, depth);
        sb.append("</").append(ENTRY).append('>');
    }

    private void writeAttribute(StringBuilder sb, String name, String value, int depth) {
        // Null values are skipped entirely, so a null reads back as a missing attribute, not as
        // the text null.
        if (value == null) {
            return;
        }
        newLine(sb, depth);
        sb.append('<').append(ATTRIBUTE).append(' ').append(NAME).append("=\"");
        escape(sb, name);
        sb.append("\">");
        escape(sb, value);
        sb.append("</").append(ATTRIBUTE).append('>');
    }

    private void newLine(StringBuilder sb, int depth) {
        // Writes nothing unless formatting is on; then depth 2, for example, gives a newline and
        // four spaces.
        if (formatted) {
            sb.append('\n');
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
        }
    }

    /**
     * Escapes the characters that would end the double-quoted name or the text, and replaces
     * control characters other than tab, newline and carriage return with U+FFFD, because XML 1.0
     * cannot hold them; such a character does not come back on reading. Null text writes nothing.
     */
    private static void escape(StringBuilder sb, String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
                        sb.append('\uFFFD');
                    } else {
                        sb.append(c);
                    }
            }
        }
    }

    /** Sends this request with SSL or without, whatever {@link #configure} set. */
    protected void setSecure(boolean ssl) {
        this.secure = ssl;
    }

    /** @return the URL the request is posted to */
    public String getUrl() {
        // IPv6 literals need brackets in a URL, so host ::1 becomes [::1], while a host name or an
        // already bracketed literal is left as it is. The path is BASE_PATH followed by
        // requestPath.
        String h = host != null && host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        String s = secure == null ? scheme : secure ? "https" : "http";
        return s + "://" + h + ":" + port + BASE_PATH + requestPath;
    }

    public ControllerResponse send() {
        HttpConnection conn = connection;
        // Fallback for when configure never ran: the lock and the second check ensure only one
        // plain connection without SSL is created, and the volatile field makes the unlocked first
        // read valid.
        if (conn == null) {
            synchronized (BaseRequest.class) {
                if (connection == null) {
                    connection = new HttpConnection(log, null, TIMEOUT_MS);
                }
                conn = connection;
            }
        }
        // Always a POST with a UTF-8 body, matching the encoding that the XML declaration names.
        RequestInfo info = new RequestInfo("POST", getUrl(), toXml().getBytes(StandardCharsets.UTF_8), CONTENT_TYPE);
        ControllerResponse response = conn.execute(info);
        // Logged only at debug level; the response's error message is logged whatever the outcome.
        if (log != null && log.isDebugEnabled()) {
            log.debug(info.describe() + ": " + response.getErrorMessage());
        }
        return response;
    }

    public void setNodeId(String nodeId) {
        setAttribute(NODE_ID, nodeId);
    }

    public void setTimestamp(String timestamp) {
        setAttribute(TIMESTAMP, timestamp);
    }

    public long getTimestamp() {
        // 0 when the reply has no timestamp.
        return getLongAttribute(TIMESTAMP);
    }

    public void setRequestSegments(Collection<RequestSegmentData> segments) {
        // Replaces any earlier segments set on this request; see putObjects.
        putObjects("requestSegment", segments);
    }

    public void setProcessSnapshots(Collection<ProcessSnapshotData> processSnapshots) {
        putObjects("processSnapshot", processSnapshots);
    }

    public void setTopSummaryStats(List stats) {
        putObjects("topSummaryStats", stats);
    }

    public void setEvents(List events) {
        putObjects(EVENT, events);
    }

    public List getEvents() {
        // Decoded with Object as the declared type, so each event is built from the class name it
        // carries; an entry that cannot be built becomes a null element.
        return getObjects(EVENT, Object.class);
    }

    public boolean isSuccess() {
        // False when the reply lacks the attribute, so a reply without it reads as a failure.
        return getBooleanAttribute(SUCCESS);
    }

    public String getErrorMessage() {
        return getAttribute(MESSAGE);
    }

    public boolean isConfigDumpRequested() {
        return getBooleanAttribute(DUMP);
    }

    public ResponsePiggyBackObject getPiggyBackObject() {
        // Null when the reply has no piggyBack entry.
        return getObject(PIGGY_BACK, ResponsePiggyBackObject.class);
    }

    /**
     * @return the service provider registered for requests with the JDK's service loader, null when there is none
     */
    protected ServiceProvider getSpiProvider() {
        // Each call creates a new ServiceLoader, so providers are looked up and instantiated
        // again; when several are registered, the first one found wins.
        Iterator<ServiceProvider> providers = ServiceLoader.load(ServiceProvider.class,
                BaseRequest.class.getClassLoader()).iterator();
        return providers.hasNext() ? providers.next() : null;
    }

    @Override
    public String toString() {
        return requestPath + attributes + entries;
    }

    // ---- objects as entries ----

    /** Adds the object as an entry of that name; nothing for null. */
    protected void putObject(String name, Object value) {
        // Appends without removing earlier entries of that name; use putObjects to replace them.
        // Objects of classes that encode cannot handle add nothing.
        if (value != null) {
            encode(entries, name, value);
        }
    }

    /** Adds each element of the collection as an entry of that name; the entries of that name are replaced. */
    protected void putObjects(String name, Collection values) {
        // Removing first makes repeated calls replace rather than accumulate; a null or empty
        // collection leaves no entries of that name.
        removeEntries(name);
        if (values != null) {
            for (Object value : values) {
                putObject(name, value);
            }
        }
    }

    protected void putObjects(String name, Object[] values) {
        // Array counterpart, following the same rule of replacing existing entries.
        removeEntries(name);
        if (values != null) {
            for (Object value : values) {
                putObject(name, value);
            }
        }
    }

    private void removeEntries(String name) {
        // Removes through the iterator so that the list can change during the loop without a
        // ConcurrentModificationException.
        for (Iterator<RequestEntry> it = entries.iterator(); it.hasNext(); ) {
            if (it.next().getName().equals(name)) {
                it.remove();
            }
        }
    }

    /** @return the first entry of that name read as an object of the type, null when there is none */
    protected <T> T getObject(String name, Class<T> type) {
        // Only the first match is decoded; a matching entry that cannot be decoded gives null,
        // just as a missing one does.
        for (RequestEntry entry : entries) {
            if (entry.getName().equals(name)) {
                return type.cast(decode(entry, type));
            }
        }
        return null;
    }

    /** @return the entries of that name read as objects of the type */
    protected <T> List<T> getObjects(String name, Class<T> type) {
        // Entries that fail to decode become null elements rather than being dropped, so the list
        // has one element per matching entry.
        List<T> list = new ArrayList<T>();
        for (RequestEntry entry : entries) {
            if (entry.getName().equals(name)) {
                list.add(type.cast(decode(entry, type)));
            }
        }
        return list;
    }

    /** @return the entries of that name as an array of the type, null when there is none */
    protected <T> T[] getArray(String name, Class<T> type) {
        List<T> list = getObjects(name, type);
        // Null rather than an empty array when nothing matches; the unchecked cast holds because
        // Array.newInstance builds an array of the runtime type.
        if (list.isEmpty()) {
            return null;
        }
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    private static boolean isSimple(Class<?> c) {
        // Types written as one text value: strings, primitives, any Number subclass, Boolean,
        // Character, enums and byte arrays.
        return c == String.class || c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Boolean.class
                || c == Character.class || c.isEnum() || c == byte[].class;
    }

    private static String toText(Object value) {
        // Byte arrays go out as Base64 and enums by name() rather than toString(), so parseSimple
        // can undo both with Base64 decoding and Enum.valueOf; everything else uses
        // String.valueOf.
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof Enum) {
            return ((Enum) value).name();
        }
        return String.valueOf(value);
    }

    private static void encode(List<RequestEntry> into, String name, Object value) {
        if (value == null) {
            return;
        }
        Class<?> c = value.getClass();
        // A simple value becomes an entry with a single value attribute; for example, the Long 7
        // under the name id becomes entry id {value=7}. This check comes before the array case so
        // that a byte array stays one Base64 value rather than one entry per byte.
        if (isSimple(c)) {
            Map<String, String> values = new LinkedHashMap<String, String>();
            values.put(VALUE, toText(value));
            into.add(new RequestEntry(name, values));
        } else if (c.isArray()) {
            // Each element of an array, primitive ones included through Array.get, becomes its own
            // entry under the same name; an empty array adds nothing.
            for (int i = 0; i < Array.getLength(value); i++) {
                encode(into, name, Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            // Collections are flattened the same way, one entry per element under the same name.
            for (Object element : (Collection) value) {
                encode(into, name, element);
            }
        } else if (value instanceof Map) {
            // One entry per map entry, with the key as text under KEY, a simple value under VALUE,
            // and any other value as nested entries named VALUE. A null value leaves only the key,
            // which decodeField reads back as null. Example: {a=1} under the name props gives
            // entry props {key=a, value=1}.
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                Map<String, String> values = new LinkedHashMap<String, String>();
                values.put(KEY, toText(e.getKey()));
                RequestEntry entry = new RequestEntry(name, values);
                Object v = e.getValue();
                if (v != null && isSimple(v.getClass())) {
                    values.put(VALUE, toText(v));
                } else {
                    encode(entry.getChildren(), VALUE, v);
                }
                into.add(entry);
            }
        } else if (c.getName().startsWith(OWN_PACKAGES)) {
            // Own-package objects record their runtime class name, then every non-null field:
            // simple ones as values of this entry, the rest as child entries named after the
            // field. Objects of any other class, such as java.util.Date, are dropped without
            // trace.
            Map<String, String> values = new LinkedHashMap<String, String>();
            values.put(CLASS, c.getName());
            RequestEntry entry = new RequestEntry(name, values);
            for (Field f : fields(c)) {
                Object v;
                try {
                    v = f.get(value);
                } catch (IllegalAccessException e) {
                    // A field that refuses access is skipped rather than failing the whole object.
                    continue;
                }
                if (v == null) {
                    continue;
                }
                if (isSimple(v.getClass())) {
                    values.put(f.getName(), toText(v));
                } else {
                    encode(entry.getChildren(), f.getName(), v);
                }
            }
            into.add(entry);
        }
    }

    private static List<Field> fields(Class<?> c) {
        // Own fields come first, then each superclass's, up to Object; static, transient and
        // synthetic fields are left out, so marking a field transient keeps it out of every
        // request. setAccessible is called on every returned field, so encode and decode can reach
        // private and final ones.
        List<Field> list = new ArrayList<Field>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static Object decode(RequestEntry entry, Type type) {
        Class<?> declared = rawClass(type);
        Map<String, String> values = entry.getAttributes();
        String className = values.get(CLASS);
        // An entry with a value but no class name is a simple value; with Object as the declared
        // type it comes back as a String, so value 7 read as Object gives the text "7" and read as
        // Long gives 7.
        if (className == null && values.containsKey(VALUE)) {
            return parseSimple(values.get(VALUE), declared == Object.class ? String.class : declared);
        }
        Class<?> c = declared;
        // The class named in the entry is used only if it is in own packages and assignable to the
        // declared type, so a TransientEventData sent where Object or AgentEventData is declared
        // is rebuilt as itself. An unknown class name gives null.
        if (className != null && className.startsWith(OWN_PACKAGES)) {
            try {
                Class<?> named = Class.forName(className, false, BaseRequest.class.getClassLoader());
                if (declared.isAssignableFrom(named)) {
                    c = named;
                }
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        // Anything outside own packages reads back as null, including an entry with no class name
        // where Object is declared.
        if (!c.getName().startsWith(OWN_PACKAGES)) {
            return null;
        }
        try {
            // Needs a no-argument constructor of any visibility; without one, the exception is
            // caught and the whole object is null.
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            for (Field f : fields(c)) {
                Class<?> ft = f.getType();
                // Simple fields are set only when the entry has that value, so a missing value
                // leaves the field as the constructor made it, for example 0 or false.
                if (isSimple(ft)) {
                    if (values.containsKey(f.getName())) {
                        f.set(bean, parseSimple(values.get(f.getName()), ft));
                    }
                    continue;
                }
                // Non-simple fields gather every child entry named after the field, matching how
                // encode flattened arrays, collections and maps under that name.
                List<RequestEntry> children = new ArrayList<RequestEntry>();
                for (RequestEntry child : entry.getChildren()) {
                    if (child.getName().equals(f.getName())) {
                        children.add(child);
                    }
                }
                // With no matching children the field keeps its initial value, so an empty
                // collection that was sent and a null one both read back this way.
                if (!children.isEmpty()) {
                    f.set(bean, decodeField(children, f.getGenericType()));
                }
            }
            return bean;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object decodeField(List<RequestEntry> children, Type type) throws Exception {
        Class<?> c = rawClass(type);
        // Arrays are sized to the child count, and for primitive components Array.set unboxes each
        // parsed value; children with values 3 and 7 read as long[] give {3, 7}.
        if (c.isArray()) {
            Object array = Array.newInstance(c.getComponentType(), children.size());
            for (int i = 0; i < children.size(); i++) {
                Array.set(array, i, decode(children.get(i), c.getComponentType()));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(c)) {
            // Interface or abstract declared types get a concrete default, LinkedHashSet for any
            // Set and ArrayList for other collections; a concrete declared class is created
            // through its no-argument constructor.
            Collection collection = c.isInterface() || Modifier.isAbstract(c.getModifiers())
                    ? (Set.class.isAssignableFrom(c) ? new LinkedHashSet() : new ArrayList())
                    : (Collection) c.getDeclaredConstructor().newInstance();
            // Without generic information, elements are decoded as Object, so they are built from
            // their class name or read as strings.
            Type element = typeArgument(type, 0);
            for (RequestEntry child : children) {
                collection.add(decode(child, element));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(c)) {
            // Maps likewise default to LinkedHashMap, which keeps the order of the entries.
            Map map = c.isInterface() || Modifier.isAbstract(c.getModifiers())
                    ? new LinkedHashMap() : (Map) c.getDeclaredConstructor().newInstance();
            Class<?> keyType = rawClass(typeArgument(type, 0));
            Type valueType = typeArgument(type, 1);
            for (RequestEntry child : children) {
                // Keys are parsed from text to the declared key type, String when it is unknown;
                // an enum key with an unknown name throws and so makes the enclosing object null.
                Object key = parseSimple(child.getAttributes().get(KEY), keyType == Object.class ? String.class : keyType);
                Object value;
                if (child.getAttributes().containsKey(VALUE)) {
                    Class<?> vc = rawClass(valueType);
                    value = parseSimple(child.getAttributes().get(VALUE), vc == Object.class ? String.class : vc);
                } else {
                    // A value without VALUE text is decoded from its nested entries, which lets
                    // map values be objects, lists or maps themselves; no children means a null
                    // value.
                    value = child.getChildren().isEmpty() ? null : decodeField(child.getChildren(), valueType);
                }
                map.put(key, value);
            }
            return map;
        }
        // For a single nested object only the first child is used; further children of the same
        // name are ignored.
        return decode(children.get(0), type);
    }

    private static Type typeArgument(Type type, int index) {
        // Gives Object when the type is raw or has too few arguments; index 1 of a List of String,
        // for example, gives Object.
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        // Type variables, wildcards and generic array types all come out as Object.
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        return Object.class;
    }

    private static Object parseSimple(String text, Class<?> type) {
        // Reverses toText for the simple types. Null text gives null, and number text that does
        // not parse throws NumberFormatException, which decode turns into a null object.
        if (text == null) {
            return null;
        }
        if (type == String.class) {
            return text;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(text);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(text);
        }
        if (type == char.class || type == Character.class) {
            // An empty string gives null; only the first character of longer text is kept.
            return text.length() == 0 ? null : text.charAt(0);
        }
        if (type == byte[].class) {
            return Base64.getDecoder().decode(text);
        }
        if (type.isEnum()) {
            // Matches the name written by toText; an unknown name throws IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) type, text);
        }
        // Types without a case here, such as Number subclasses other than the standard boxed ones,
        // come back as the text itself.
        return text;
    }
}
