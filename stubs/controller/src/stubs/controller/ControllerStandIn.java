package stubs.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the controller server the agent reports to (not part of the product): a small HTTP server on
 * loopback that answers the agent's requests from what it receives, keeps what it receives and prints it.
 * <p>
 * Requests are posted to /controller/&lt;request class&gt; in the agent's request form:
 * {@code <request><a n="name">value</a><e n="entry">...</e></request>}. Answers, in the same form, always carry
 * {@code success} and {@code message}:
 * <ul>
 * <li>ConfigChangeEvent without a nodeId: a registration; the node gets ids (the same ids when the same
 * application, tier and node register again): nodeId, componentId, applicationId, machineId, controllerGuid,
 * accountGuid.</li>
 * <li>ConfigChangeEvent with a nodeId: a configuration poll; the answer holds what was given for that node with
 * POST /standin/config/&lt;nodeId&gt; (values and entries in the request form).</li>
 * <li>MetricRequest: a metric registration or upload; each entry is kept and answered with an entry of the same
 * name holding its first value and the id the stand-in gives that value.</li>
 * <li>HeadRequestImpl (transient operations): with events, results that are kept; without, a poll answered with
 * the sessions queued for the node with POST /standin/transient/&lt;nodeId&gt; (entries named "event").</li>
 * <li>PatchRequestImpl (diagnostic data): each entry "diagnosticData" gets an id for its key.</li>
 * <li>SimpleRequestImpl: the answer's timestamp is the stand-in's clock.</li>
 * <li>NodeResponseBuilder (business transactions): each entry "businessTransaction" is answered with an entry
 * "discoveredBusinessTransaction" holding its values and the id the stand-in gives it (the same id for the same tier,
 * entry-point type and name).</li>
 * <li>Any other request (events, shutdown, snapshots, statistics, crash files) is kept.</li>
 * </ul>
 * Requests from a node id that never registered are answered with success false; bodies that are not in the
 * request form with HTTP 400.
 * <p>
 * Start: {@code java stubs/controller/src/stubs/controller/ControllerStandIn.java [port]} (port 8090 by default,
 * the agent's default controller port; the agent reaches it on loopback).
 */
public class ControllerStandIn {

    private static final String CONTROLLER = "/controller/";
    private static final String STANDIN = "/standin/";

    private final HttpServer server;
    private final String controllerGuid = UUID.randomUUID().toString();
    private final AtomicLong ids = new AtomicLong(1);
    private final Map<String, Long> namedIds = new ConcurrentHashMap<String, Long>();
    private final Map<String, Boolean> nodes = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Message> heldConfig = new ConcurrentHashMap<String, Message>();
    private final Map<String, List<Message.Entry>> queuedSessions = new ConcurrentHashMap<String, List<Message.Entry>>();
    private final Map<String, List<Message>> received = new ConcurrentHashMap<String, List<Message>>();

    public ControllerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        ControllerStandIn standIn = new ControllerStandIn(port);
        standIn.start();
        System.out.println("controller stand-in listening on " + standIn.server.getAddress());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the requests of that kind (the request class's simple name) received so far */
    public List<Message> received(String kind) {
        List<Message> list = received.get(kind);
        return list == null ? Collections.<Message>emptyList() : new ArrayList<Message>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Message request;
        try {
            request = Message.parse(body);
        } catch (Exception e) {
            System.out.println("<< " + path + ": unreadable body: " + e);
            reply(exchange, 400, "not in the request form: " + e.getMessage());
            return;
        }
        Message answer;
        if (path.startsWith(STANDIN + "config/")) {
            heldConfig.put(path.substring((STANDIN + "config/").length()), request);
            answer = ok("configuration held");
        } else if (path.startsWith(STANDIN + "transient/")) {
            String node = path.substring((STANDIN + "transient/").length());
            queue(node).addAll(request.entries("event"));
            answer = ok("sessions queued");
        } else if (path.startsWith(CONTROLLER)) {
            String kind = path.substring(CONTROLLER.length());
            System.out.println("<< " + kind + " " + request);
            keep(kind, request);
            answer = answer(kind, request);
        } else {
            reply(exchange, 404, "no such path: " + path);
            return;
        }
        System.out.println(">> " + answer);
        reply(exchange, 200, answer.toXml());
    }

    private Message answer(String kind, Message request) {
        String node = request.attributes.get("nodeId");
        boolean registration = "ConfigChangeEvent".equals(kind) && node == null;
        if (!registration && node != null && !nodes.containsKey(node.trim())) {
            Message refused = new Message();
            refused.attributes.put("success", "false");
            refused.attributes.put("message", "unknown node " + node);
            return refused;
        }
        if (registration) {
            return register(request);
        }
        if ("ConfigChangeEvent".equals(kind)) {
            Message answer = ok("configuration");
            Message held = heldConfig.get(node);
            if (held != null) {
                answer.attributes.putAll(held.attributes);
                answer.entries.addAll(held.entries);
            }
            return answer;
        }
        if ("MetricRequest".equals(kind)) {
            Message answer = ok("metrics");
            for (Message.Entry entry : request.entries) {
                Message.Entry registered = new Message.Entry(entry.name);
                for (Map.Entry<String, String> value : entry.attributes.entrySet()) {
                    registered.attributes.put(value.getKey(), value.getValue());
                    registered.attributes.put("id", String.valueOf(id("metric:" + value.getValue())));
                    break;
                }
                answer.entries.add(registered);
            }
            return answer;
        }
        if ("HeadRequestImpl".equals(kind) && request.entries("event").isEmpty()) {
            Message answer = ok("sessions");
            List<Message.Entry> queue = queue(node);
            synchronized (queue) {
                answer.entries.addAll(queue);
                queue.clear();
            }
            return answer;
        }
        if ("PatchRequestImpl".equals(kind)) {
            Message answer = ok("registered");
            for (Message.Entry data : request.entries("diagnosticData")) {
                String key = data.attributes.get("key");
                Message.Entry registered = new Message.Entry("registered");
                registered.attributes.put("class", "com.fenvetra.ee.controller.api.dto.NameValuePair");
                registered.attributes.put("name", key);
                registered.attributes.put("value", String.valueOf(id("diagnostic:" + key)));
                answer.entries.add(registered);
            }
            return answer;
        }
        if ("NodeResponseBuilder".equals(kind)) {
            Message answer = ok("business transactions");
            for (Message.Entry bt : request.entries("businessTransaction")) {
                Message.Entry registered = new Message.Entry("discoveredBusinessTransaction");
                registered.attributes.putAll(bt.attributes);
                registered.attributes.put("id", String.valueOf(id("bt:" + bt.attributes.get("componentId") + "/"
                        + bt.attributes.get("entryPointType") + "/" + bt.attributes.get("internalName"))));
                answer.entries.add(registered);
            }
            return answer;
        }
        if ("SimpleRequestImpl".equals(kind)) {
            Message answer = ok("time");
            answer.attributes.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return answer;
        }
        return ok("kept");
    }

    private Message register(Message request) {
        String app = request.attributes.get("applicationName");
        String tier = request.attributes.get("componentName");
        String node = request.attributes.get("nodeName");
        if (node == null) {
            node = request.attributes.get("defaultNodeName");
        }
        Message answer = ok("registered");
        String nodeId = String.valueOf(id("node:" + app + "/" + tier + "/" + node));
        nodes.put(nodeId, Boolean.TRUE);
        answer.attributes.put("nodeId", nodeId);
        answer.attributes.put("componentId", String.valueOf(id("tier:" + app + "/" + tier)));
        answer.attributes.put("applicationId", String.valueOf(id("app:" + app)));
        answer.attributes.put("machineId", String.valueOf(id("machine:" + request.attributes.get("uniqueHostInformation"))));
        answer.attributes.put("controllerGuid", controllerGuid);
        answer.attributes.put("accountGuid", UUID.nameUUIDFromBytes(String.valueOf(request.attributes.get("account"))
                .getBytes(StandardCharsets.UTF_8)).toString());
        return answer;
    }

    private long id(String name) {
        return namedIds.computeIfAbsent(name, n -> ids.getAndIncrement());
    }

    private List<Message.Entry> queue(String node) {
        return queuedSessions.computeIfAbsent(node, n -> Collections.synchronizedList(new ArrayList<Message.Entry>()));
    }

    private void keep(String kind, Message request) {
        received.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<Message>())).add(request);
    }

    private static Message ok(String message) {
        Message answer = new Message();
        answer.attributes.put("success", "true");
        answer.attributes.put("message", message);
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A request or answer in the request form: named values and entries. */
    public static final class Message {

        public final Map<String, String> attributes = new LinkedHashMap<String, String>();
        public final List<Entry> entries = new ArrayList<Entry>();

        /** An entry: a name, named values, nested entries. */
        public static final class Entry {
            public final String name;
            public final Map<String, String> attributes = new LinkedHashMap<String, String>();
            public final List<Entry> children = new ArrayList<Entry>();

            Entry(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return name + attributes + (children.isEmpty() ? "" : children.toString());
            }
        }

        public List<Entry> entries(String name) {
            List<Entry> list = new ArrayList<Entry>();
            for (Entry e : entries) {
                if (e.name.equals(name)) {
                    list.add(e);
                }
            }
            return list;
        }

        static Message parse(byte[] body) throws Exception {
            Message message = new Message();
            if (body.length == 0) {
                return message;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            Document doc = builder.parse(new ByteArrayInputStream(body));
            Element root = doc.getDocumentElement();
            if (!"request".equals(root.getTagName())) {
                throw new IllegalArgumentException("root element " + root.getTagName());
            }
            read(root, message.attributes, message.entries);
            return message;
        }

        private static void read(Element parent, Map<String, String> attributes, List<Entry> entries) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element el = (Element) n;
                    if ("a".equals(el.getTagName())) {
                        attributes.put(el.getAttribute("n"), el.getTextContent());
                    } else if ("e".equals(el.getTagName())) {
                        Entry entry = new Entry(el.getAttribute("n"));
                        read(el, entry.attributes, entry.children);
                        entries.add(entry);
                    }
                }
            }
        }

        String toXml() {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>");
            write(sb, attributes, entries);
            return sb.append("</request>").toString();
        }

        private static void write(StringBuilder sb, Map<String, String> attributes, List<Entry> entries) {
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                sb.append("<a n=\"").append(escape(a.getKey())).append("\">").append(escape(a.getValue())).append("</a>");
            }
            for (Entry e : entries) {
                sb.append("<e n=\"").append(escape(e.name)).append("\">");
                write(sb, e.attributes, e.children);
                sb.append("</e>");
            }
        }

        private static String escape(String text) {
            return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;");
        }

        @Override
        public String toString() {
            return attributes + (entries.isEmpty() ? "" : " " + entries);
        }
    }
}
