/*
 * Builds one transaction definition, once, when the class initializes. The definition binds a
 * single interceptor to methods selected by a class name and an exact method name. Other code
 * reads it through the package-private field, and the class cannot be instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseContextCloneInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Collections;

/**
 * The HTTP exit service's last definition: the message-context interception, whose interceptor keeps the original
 * message context on the clone the intercepted method returns (SynapseContextCloneInterceptor, which nothing else
 * binds; the service binds the same transport's correlation interceptor). The cloning class and method are hidden
 * names in the first commit: empty here, so the binding matches nothing (README).
 */
final class ContextInterceptionDefinition {

    private static final String CLONING_CLASS = "";
    private static final String CLONE_METHOD = "";

    /**
     * The definition is named after this holder class's fully qualified name, which keeps it apart
     * from the logging definition built the same way. The binding set is a one-element immutable
     * set, so no binding can be added to it later.
     */
    static final TransactionDefinition definition = new TransactionDefinition(ContextInterceptionDefinition.class.getName(),
            Collections.singleton(new InterceptorBinding(
                    new MethodMatchRule(CLONING_CLASS, new StringMatch(StringMatchType.EQUALS, CLONE_METHOD)),
                    SynapseContextCloneInterceptor.class)));

    private ContextInterceptionDefinition() {
    }
}
