/*
 * Builds a StringMatch from three attributes: an absent or empty type falls back to "EQUALS", and
 * the pattern is passed on as read. inverse is true only for the text "true" in any letter case,
 * since Boolean.parseBoolean gives false for anything else, null included.
 */
package com.fenvetra.proto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.XmlUtil;
import org.w3c.dom.Element;

/**
 * Reads a string match from a rule element of the agent's own rule files: its {@code type} attribute names the match
 * type (EQUALS when absent), {@code pattern} the text to match, {@code inverse="true"} inverts it.
 */
public final class StringMatchParser {

    private StringMatchParser() {
    }

    public static StringMatch parse(Element element) {
        String type = XmlUtil.getAttribute(element, "type");
        StringMatch match = new StringMatch(type == null || type.length() == 0 ? "EQUALS" : type,
                XmlUtil.getAttribute(element, "pattern"));
        match.setInverse(Boolean.parseBoolean(XmlUtil.getAttribute(element, "inverse")));
        return match;
    }
}
