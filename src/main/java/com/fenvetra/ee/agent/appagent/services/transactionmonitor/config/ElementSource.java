/*
 * Wraps a DOM element so that a handler receives its own configuration element.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;

/**
 * An element of the transaction-monitor configuration, as it is handed to the handler it configures.
 */
public class ElementSource {

    private final Element element;

    public ElementSource(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
