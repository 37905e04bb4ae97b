/*
 * Parses small pojo-rule XML snippets with the JDK DOM parser, hands the root element to
 * DefaultEndpointStrategy.createRule, and checks the class-match type and pattern of the
 * POJOMatchRule it returns.
 */
package com.fenvetra.proto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A POJO match point read from its rule element: the class-match type the custom match point handler switches on. */
class DefaultEndpointStrategyTest {

    /**
     * The cast fails with a ClassCastException if createRule returns a different kind of rule for
     * a pojo-rule element.
     */
    private static POJOMatchRule read(String xml) throws Exception {
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return (POJOMatchRule) new DefaultEndpointStrategy().createRule(element);
    }

    @Test
    void ruleMatchesTheClassByNameUnlessItsTypeSaysOtherwise() throws Exception {
        POJOMatchRule byName = read("<pojo-rule><classMatch type=\"EQUALS\" pattern=\"shop.Orders\"/>"
                + "<methodMatch type=\"STARTSWITH\" pattern=\"place\"/></pojo-rule>");
        // The EQUALS type on classMatch does not change the class-match type. With no
        // matchClassType attribute on the root element, the type stays MATCHES_CLASS.
        assertEquals(POJOMatchType.MATCHES_CLASS, byName.getMatchClassType());
        assertEquals("shop.Orders", byName.getClassMatch().getMatchPattern());

        // The matchClassType attribute on the root element is what chooses matching by superclass.
        POJOMatchRule bySuperclass = read("<pojo-rule matchClassType=\"INHERITS_FROM_CLASS\">"
                + "<classMatch pattern=\"shop.Base\"/></pojo-rule>");
        assertEquals(POJOMatchType.INHERITS_FROM_CLASS, bySuperclass.getMatchClassType());
    }
}
