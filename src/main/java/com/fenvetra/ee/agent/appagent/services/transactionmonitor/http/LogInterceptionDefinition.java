/*
 * Builds one transaction definition, once, when the class initializes. It binds
 * ConsoleTracingInterceptor to methods selected by a class name and an exact method name. Other
 * code reads it through the package-private field, and the class cannot be instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ConsoleTracingInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Collections;

/**
 * The HTTP exit service's first definition: the logging interception, whose interceptor is the first commit's
 * method begin/end tracer (ConsoleTracingInterceptor, which nothing else binds). The traced class and method are
 * hidden names in the first commit: empty here, so the binding matches nothing (README).
 */
final class LogInterceptionDefinition {

    private static final String TRACED_CLASS = "";
    private static final String TRACED_METHOD = "";

    /**
     * Named after the holder class's fully qualified name, which keeps it apart from the context
     * definition. The binding set is an immutable one-element set.
     */
    static final TransactionDefinition log = new TransactionDefinition(LogInterceptionDefinition.class.getName(),
            Collections.singleton(new InterceptorBinding(
                    new MethodMatchRule(TRACED_CLASS, new StringMatch(StringMatchType.EQUALS, TRACED_METHOD)),
                    ConsoleTracingInterceptor.class)));

    private LogInterceptionDefinition() {
    }
}
