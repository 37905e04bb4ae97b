/*
 * Finds a handler's configuration element among the direct children of the file's root element by
 * tag name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The transaction-monitor configuration file, read once all services have started: each entry-point handler takes
 * the element named after it.
 */
public class TransactionMonitorConfigFileLoader {

    private final Element root;

    public TransactionMonitorConfigFileLoader(Element root) {
        this.root = root;
    }

    /** The first child element of the root with this name, or null. */
    public Element getElement(String name) {
        // A missing root or name yields null instead of an exception.
        if (root == null || name == null) {
            return null;
        }
        NodeList children = root.getChildNodes();
        // Only direct children are searched, text and comment nodes fail the Element check, and
        // with two elements of one name the first in document order wins.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && name.equals(((Element) child).getTagName())) {
                return (Element) child;
            }
        }
        return null;
    }
}
