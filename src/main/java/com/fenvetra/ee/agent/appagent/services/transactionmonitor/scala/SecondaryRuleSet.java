/*
 * Defines, once when the class loads, a named TransactionDefinition holding one binding that
 * attaches Akka210RemoteProtocolTransactionDecorator to a method matched by exact class and method
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Collections;

/**
 * MatchPointRegistrar's second definition: Akka 2.1's remote send, where Akka210RemoteProtocolTransactionDecorator
 * writes the exit call's correlation into the outgoing message. The Akka class and method are hidden names in the first
 * commit: empty here, so the binding matches nothing (README).
 */
final class SecondaryRuleSet {

    /**
     * The definition is named after this class.
     */
    private static final String NAME = SecondaryRuleSet.class.getName();
    private static final String REMOTE_SEND_CLASS = "";
    private static final String REMOTE_SEND_METHOD = "";

    /**
     * The definition is built eagerly in a static final field, and Collections.singleton makes its
     * binding set immutable, so nothing can be added to it after creation. The private constructor
     * means the class is only ever used through this field.
     */
    static final TransactionDefinition transactionDefinition = new TransactionDefinition(NAME, Collections.singleton(
            new InterceptorBinding(new MethodMatchRule(REMOTE_SEND_CLASS, new StringMatch(StringMatchType.EQUALS, REMOTE_SEND_METHOD)),
                    Akka210RemoteProtocolTransactionDecorator.class)));

    private SecondaryRuleSet() {
    }
}
