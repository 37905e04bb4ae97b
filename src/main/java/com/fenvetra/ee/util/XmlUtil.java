/*
 * Builds namespace-aware DOM and SAX parsers and reads documents from files, strings and streams,
 * optionally validating against a schema found on the class path. The element helpers then walk
 * only direct children, matching by node name, and turn attributes and child text into strings,
 * numbers and maps. Because matching uses getNodeName, a prefixed element such as p:item is found
 * only by the name p:item, not by item.
 */
package com.fenvetra.ee.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/** Reading XML documents and walking their elements. A null parent has no children and no attributes. */
public final class XmlUtil {
    private XmlUtil() {
    }

    public static Document parse(File file) throws IOException, SAXException, ParserConfigurationException {
        // Each parse builds a new factory and builder, so calls from different threads share no
        // parser.
        return newBuilder().parse(file);
    }

    /** Parses XML text. */
    public static Document parse(String xml) throws IOException, SAXException, ParserConfigurationException {
        // The text is handed to the parser as UTF-8 bytes.
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return newBuilder().parse(in);
    }

    /**
     * Parses the file, reporting problems to the handler; when schemaResource names an XML schema on the class
     * path, the document is validated against it.
     */
    public static Document parseValidated(String path, String schemaResource, ErrorHandler handler) throws XmlException {
        try {
            DocumentBuilderFactory factory = newFactory();
            // A null or empty schemaResource, or one the class loader cannot find, means the file
            // is parsed without validation and without any error.
            if (schemaResource != null && schemaResource.length() > 0) {
                java.net.URL schemaUrl = XmlUtil.class.getClassLoader().getResource(schemaResource);
                if (schemaUrl != null) {
                    Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl);
                    factory.setSchema(schema);
                }
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Recoverable errors, schema violations among them, reach the handler and end the
            // parse only if it throws; fatal errors end it in any case.
            builder.setErrorHandler(handler);
            return builder.parse(new File(path));
        } catch (IOException e) {
            // Each failure is wrapped with the path as message and the original exception as
            // cause.
            throw new XmlException(path, e);
        } catch (SAXException e) {
            throw new XmlException(path, e);
        } catch (ParserConfigurationException e) {
            throw new XmlException(path, e);
        }
    }

    public static SAXParser newSaxParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace-aware like the DOM parsers, with a new factory per call.
        factory.setNamespaceAware(true);
        return factory.newSAXParser();
    }

    /** The first child element of the node with the name, or null. */
    public static Element getChildElement(Node parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList children = parent.getChildNodes();
        // Only direct children are scanned, in document order; text, comment and other non-element
        // nodes are skipped.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // name must not be null once the parent has element children, since equals is called
            // on it.
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /** The child elements of the node with the name, in document order. */
    public static List<Element> getChildElements(Node parent, String name) {
        // Always a new list, empty for a null parent or no match, so callers may modify it.
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    /** The trimmed text of the first child element with the name, or null. */
    public static String getChildText(Node parent, String name) {
        Element child = getChildElement(parent, name);
        // getTextContent joins the text of all descendants, so <a> x <b>y</b> </a> gives x y after
        // trimming.
        return child == null ? null : child.getTextContent().trim();
    }

    /** The node's attributes by name, in document order. */
    public static Map<String, String> getAttributes(Node node) {
        // A LinkedHashMap keeps the order in which the node's NamedNodeMap lists the attributes.
        Map<String, String> result = new LinkedHashMap<String, String>();
        // Nodes other than elements have no attribute map, which gives an empty result.
        NamedNodeMap attributes = node == null ? null : node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                result.put(attribute.getNodeName(), attribute.getNodeValue());
            }
        }
        return result;
    }

    /** The attribute's value, or null when the node does not have it. */
    public static String getAttribute(Node node, String name) {
        NamedNodeMap attributes = node == null ? null : node.getAttributes();
        // Looked up by qualified name, as written in the document.
        Node attribute = attributes == null ? null : attributes.getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /** The attribute as a number, 0 when it is missing or not a number. */
    public static long getLongAttribute(Node node, String name) {
        String value = getAttribute(node, name);
        try {
            // For example " 42 " gives 42, while 4.2 or a number beyond the long range throws
            // NumberFormatException and gives 0, so 0 cannot be told apart from a missing
            // attribute.
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The properties held by the child elements with the given name: each is a name attribute and a value
     * attribute, or when it has no value attribute, the element's text.
     */
    public static Map<String, String> readProperties(Node parent, String name) {
        // A HashMap loses property order, and when two properties share a name the later one in
        // the document wins.
        Map<String, String> result = new HashMap<String, String>();
        for (Element property : getChildElements(parent, name)) {
            String key = property.getAttribute("name");
            // A value attribute wins over the text: <p name="a" value="1">2</p> gives a=1, while
            // <p name="b"> 2 </p> gives b=2.
            String value = property.hasAttribute("value") ? property.getAttribute("value") : property.getTextContent().trim();
            result.put(key, value);
        }
        return result;
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        return newFactory().newDocumentBuilder();
    }

    private static DocumentBuilderFactory newFactory() {
        // A new factory on every call, since factories are not meant to be shared between threads.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }
}
