/*
 * At construction, builds one interceptor binding that matches the client-class constant and a
 * method equal to the publish constant. The binding is wrapped in a transaction definition and a
 * delegate. apply then binds a SnsExitInterceptor instance for fast lookup and registers the
 * delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionMonitorDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.Collections;

/**
 * The AWS exit bindings that the AWS exit point installs when it starts: the SNS publish call, intercepted by
 * SnsExitInterceptor. The SNS client class and method names are hidden in the first commit (empty here, as there),
 * so the binding matches no class (README).
 */
class RuleApplier {

    private static final Logger logger = Logger.getLogger(RuleApplier.class);
    /**
     * These two constants alone decide which class and method the binding matches, so changing
     * them changes what is intercepted.
     */
    private static final String SNS_CLIENT_CLASS = "";
    private static final String PUBLISH_METHOD = "";

    private final TransactionMonitorDelegate engine;

    RuleApplier(InstrumentationContext context) {
        // The method name is matched with EQUALS, so every overload with that name matches and no
        // other name does.
        InterceptorBinding publish = new InterceptorBinding(new MethodMatchRule(SNS_CLIENT_CLASS,
                new StringMatch(StringMatchType.EQUALS, PUBLISH_METHOD)), SnsExitInterceptor.class);
        // The definition is named after this class and holds just the one binding.
        engine = new TransactionMonitorDelegate(logger, context,
                new TransactionDefinition(RuleApplier.class.getSimpleName(), Collections.singleton(publish)));
    }

    void apply() {
        // The interceptor instance is bound first, then the delegate registers the definition.
        // Each call to apply creates and binds a new instance.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SnsExitInterceptor());
        engine.register();
    }
}
