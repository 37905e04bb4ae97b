/*
 * Each instance owns one empty DOM document, in which elements are created and attached to a
 * parent or made the root, optionally with attributes and text. The static methods serialize any
 * node through a shared write that uses an indenting Transformer and turns TransformerException
 * into XmlException.
 */
package com.fenvetra.ee.util;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Builds an XML document and writes documents and elements out. */
public class DomUtil {
    /**
     * Elements made by this instance belong to this document and can only be appended to its
     * nodes.
     */
    private final Document document;

    public DomUtil() throws ParserConfigurationException {
        this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    public Element createElement(String name) {
        return document.createElement(name);
    }

    /** A new element appended to the parent, or made the document's root when the parent is null. */
    public Element createChild(String name, Element parent) {
        Element child = document.createElement(name);
        // A document holds only one root element, so a null parent can be used once; the DOM
        // rejects a second root.
        if (parent == null) {
            document.appendChild(child);
        } else {
            parent.appendChild(child);
        }
        return child;
    }

    /** A new child element with the attributes and, if text is not null, that text. */
    public Element addChild(Element parent, String name, String text, Map<String, String> attributes) {
        Element child = createChild(name, parent);
        if (attributes != null) {
            // Attributes are set in the map's iteration order, and a null map adds none.
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                child.setAttribute(attribute.getKey(), attribute.getValue());
            }
        }
        // A null text adds no text node and leaves the element empty, while an empty string adds
        // an empty text node.
        if (text != null) {
            child.appendChild(document.createTextNode(text));
        }
        return child;
    }

    public Element addTextChild(Element parent, String name, String text) {
        return addChild(parent, name, text, null);
    }

    /** Writes the document to the file. */
    public void writeTo(String path) throws XmlException {
        write(document, new StreamResult(new File(path)));
    }

    public static void writeToFile(Element element, String path) throws XmlException {
        // Writes only the element and its subtree, not the whole document.
        write(element, new StreamResult(new File(path)));
    }

    /** The element as indented XML text; for logging, so a failure gives the element's name instead. */
    public static String toXmlString(Element element) {
        StringWriter out = new StringWriter();
        try {
            write(element, new StreamResult(out));
        } catch (XmlException e) {
            // On failure the element's toString is returned, so the caller does not get an
            // XmlException.
            return String.valueOf(element);
        }
        return out.toString();
    }

    private static void write(Node node, Result result) throws XmlException {
        try {
            // A new Transformer is made on each call because Transformer instances are not
            // thread-safe.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(node), result);
        } catch (TransformerException e) {
            throw new XmlException(String.valueOf(node), e);
        }
    }
}
