/*
 * Pairs an element name with a reader: callers find the rule element by getRuleElementName, then
 * pass it to createRule.
 */
package com.fenvetra.proto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import org.w3c.dom.Element;

/** How an entry-point handler's configuration describes a match-point rule: its element and how to read it. */
public interface EndpointStrategy {

    /** The name of the element a custom match point or an exclude rule holds its rule in. */
    String getRuleElementName();

    IMatchPointRule createRule(Element ruleElement);
}
