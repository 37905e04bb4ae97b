/*
 * Turns the exit-call rules of a configuration change into interceptor registrations. instrument
 * reads the event's XML data and takes its exit-call-rules child. read then builds one
 * ExitCallRule list from the exit elements and one from the receiver elements. Both lists go to a
 * binder and a registrar, each created on the session's context, and the exit rules are registered
 * before the receiver rules. A null event, null data or a missing exit-call-rules element makes
 * the call do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRuleBinder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRuleRegistrar;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;
import com.fenvetra.ee.util.XmlUtil;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the exit-call rules of the transaction-detection configuration, the service's XML element. Its child
 * {@code exit-call-rules} holds an {@code exit} element for each method that a custom exit call leaves through
 * (ExitCallRuleBinder) and a {@code receiver} element for each method that receives one (ExitCallRuleRegistrar); each
 * gives the rule's {@code match-type}, {@code class}, {@code method} and {@code param-index} (the argument that carries
 * the call), and an exit element says whether it is {@code terminal}.
 */
final class DetectionConfigInstrumenter {

    private DetectionConfigInstrumenter() {
    }

    /**
     * The session is touched only after the early return, so it matters only when a rules element
     * exists.
     */
    static void instrument(ConfigChangeEvent transactionDetectionConfig, InstrumentationSession session) {
        Element root = transactionDetectionConfig == null ? null : (Element) transactionDetectionConfig.getData();
        Element rules = root == null ? null : XmlUtil.getChildElement(root, "exit-call-rules");
        if (rules == null) {
            return;
        }
        new ExitCallRuleBinder(session.getContext()).registerRules(read(rules, "exit"));
        new ExitCallRuleRegistrar(session.getContext()).registerRules(read(rules, "receiver"));
    }

    private static List<ExitCallRule> read(Element rules, String kind) {
        List<ExitCallRule> read = new ArrayList<ExitCallRule>();
        for (Element rule : XmlUtil.getChildElements(rules, kind)) {
            // terminal is true only when the attribute reads true, ignoring case, so any element
            // with that attribute missing or set otherwise gets false. class, method and
            // param-index pass on as raw strings.
            read.add(new ExitCallRule(POJOMatchTypeParser.parse(rule.getAttribute("match-type")),
                    rule.getAttribute("class"), rule.getAttribute("method"), rule.getAttribute("param-index"),
                    Boolean.parseBoolean(rule.getAttribute("terminal"))));
        }
        // Can be empty, and the binder or registrar then receives an empty list.
        return read;
    }
}
