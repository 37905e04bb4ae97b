/*
 * A SAX handler that rebuilds a metric request's entries and attributes from XML. Each entry
 * element opens a RequestEntry on a stack, and each attribute element collects its text. When an
 * element closes, it is attached to the innermost open entry or, at top level, to the request
 * itself, which lets entries nest to any depth.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.RequestEntry;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a request body in the request form (see {@link BaseRequest}) into a metric request, element by element.
 */
public class MetricRequestXmlHandler extends DefaultHandler {

    private final MetricRequest request;
    /**
     * Entries that are opened but not yet closed, with the innermost on top.
     */
    private final Deque<RequestEntry> open = new ArrayDeque<RequestEntry>();
    private final StringBuilder text = new StringBuilder();
    /**
     * Name of the attribute element being read; it is null outside one, which is what makes
     * characters ignore text.
     */
    private String attributeName;

    public MetricRequestXmlHandler(MetricRequest request) {
        this.request = request;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (BaseRequest.ENTRY.equals(qName)) {
            open.push(new RequestEntry(attributes.getValue(BaseRequest.NAME), new LinkedHashMap<String, String>()));
        } else if (BaseRequest.ATTRIBUTE.equals(qName)) {
            attributeName = attributes.getValue(BaseRequest.NAME);
            // SAX can deliver an element's text over several characters calls, so the buffer is
            // cleared here and appended to until the element ends.
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (attributeName != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (BaseRequest.ATTRIBUTE.equals(qName)) {
            if (open.isEmpty()) {
                request.setAttribute(attributeName, text.toString());
            } else {
                open.peek().getAttributes().put(attributeName, text.toString());
            }
            attributeName = null;
        } else if (BaseRequest.ENTRY.equals(qName)) {
            RequestEntry entry = open.pop();
            if (open.isEmpty()) {
                request.getEntries().add(entry);
            } else {
                open.peek().getChildren().add(entry);
            }
        }
    }
}
