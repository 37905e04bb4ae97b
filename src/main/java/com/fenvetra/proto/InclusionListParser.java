/*
 * Collects the trimmed text of each element child of a list element, in document order, into an
 * array held by a new parser. Text nodes, comments and children whose trimmed text is empty add
 * nothing. getInList hands back that same array rather than a copy.
 */
package com.fenvetra.proto;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an include or exclude list of a service's XML configuration: the trimmed text of each child element of
 * the list element, in order.
 */
public final class InclusionListParser {

    /**
     * Empty when the list element has no element child with text.
     */
    private final String[] inList;

    private InclusionListParser(String[] inList) {
        this.inList = inList;
    }

    public static InclusionListParser parse(Element list) {
        List<String> entries = new ArrayList<String>();
        NodeList children = list.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String text = child.getTextContent().trim();
                // A child such as an empty element, or one holding only spaces, adds no entry.
                if (!text.isEmpty()) {
                    entries.add(text);
                }
            }
        }
        return new InclusionListParser(entries.toArray(new String[entries.size()]));
    }

    public String[] getInList() {
        return inList;
    }
}
