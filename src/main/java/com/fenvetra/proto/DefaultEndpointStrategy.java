/*
 * Reads a pojo-rule element into a POJOMatchRule: its attributes become the enabled flag, display
 * name and class match type, its one classMatch child becomes the class match, and every
 * methodMatch child, in document order, becomes a method match. Missing attributes take defaults
 * rather than failing.
 */
package com.fenvetra.proto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.XmlUtil;
import org.w3c.dom.Element;

import java.util.List;

/**
 * The plain-class (POJO) match-point rule, in the form the configuration file shares with the controller that sends
 * it: {@code <pojo-rule enabled="true" displayName=".." matchClassType="MATCHES_CLASS"><classMatch type="EQUALS" pattern=".."/>
 * <methodMatch type=".." pattern=".."/>...</pojo-rule>}, the element and attribute names being the rule's fields.
 */
public class DefaultEndpointStrategy implements EndpointStrategy {

    static final String RULE_ELEMENT = "pojo-rule";

    @Override
    public String getRuleElementName() {
        return RULE_ELEMENT;
    }

    @Override
    public IMatchPointRule createRule(Element ruleElement) {
        POJOMatchRule rule = new POJOMatchRule();
        // Enabled unless the attribute says "false" in any case, so an absent attribute leaves the
        // rule on.
        rule.setEnabled(!"false".equalsIgnoreCase(XmlUtil.getAttribute(ruleElement, "enabled")));
        rule.setDisplayName(XmlUtil.getAttribute(ruleElement, "displayName"));
        String classType = XmlUtil.getAttribute(ruleElement, "matchClassType");
        // A non-empty name that is not a POJOMatchType constant makes valueOf throw
        // IllegalArgumentException, so the rule is not built.
        rule.setMatchClassType(classType == null || classType.length() == 0
                ? POJOMatchType.MATCHES_CLASS : POJOMatchType.valueOf(classType));
        Element classMatch = XmlUtil.getChildElement(ruleElement, "classMatch");
        if (classMatch != null) {
            rule.setClassMatch(stringMatch(classMatch));
        }
        List<Element> methodMatches = XmlUtil.getChildElements(ruleElement, "methodMatch");
        // With no methodMatch children the rule gets an empty array, not null.
        StringMatch[] methods = new StringMatch[methodMatches.size()];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = stringMatch(methodMatches.get(i));
        }
        rule.setMethodMatch(methods);
        return rule;
    }

    private static StringMatch stringMatch(Element element) {
        String type = XmlUtil.getAttribute(element, "type");
        // The type defaults to "EQUALS"; the pattern is passed on as read, possibly null.
        return new StringMatch(type == null || type.length() == 0 ? "EQUALS" : type, XmlUtil.getAttribute(element, "pattern"));
    }
}
