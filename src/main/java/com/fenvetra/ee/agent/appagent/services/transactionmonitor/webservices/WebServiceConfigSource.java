/*
 * Resolves a business-transaction name from a transaction context and serves as its own naming
 * scheme. JAX-RS contexts are delegated to the JAX-RS formatter together with the naming
 * properties. Other service contexts are named from their operation and SOAP action alone, and any
 * other context type yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsNameFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsRequestInfo;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Map;

/**
 * The naming of web-service business transactions: a JAX-RS resource call is named by the JAX-RS pattern
 * ({@link JaxRsNameFormatter}); any other web-service call by the service names its entry rule read
 * ({@link LazyServiceInfo}): the first and the third name, joined by a dot, either alone when the other is empty.
 */
public class WebServiceConfigSource implements ConfigSource, NamingScheme {

    /**
     * One formatter per config source, used only for JAX-RS contexts.
     */
    private final NamingScheme jaxRsNames = new JaxRsNameFormatter();

    /**
     * Whatever scheme type is asked for, this same instance answers.
     */
    public NamingScheme getNamingScheme(String namingSchemeType) {
        return this;
    }

    public String resolveName(TransactionContext2 context, Map<String, String> properties) {
        // The properties reach only the JAX-RS formatter; the service branch below ignores them.
        if (context instanceof JaxRsRequestInfo) {
            return jaxRsNames.resolveName(context, properties);
        }
        if (!(context instanceof LazyServiceInfo)) {
            return null;
        }
        LazyServiceInfo service = (LazyServiceInfo) context;
        String name = service.getOperation();
        String action = service.getSoapAction();
        // Example: operation "getQuote" with action "run" gives "getQuote.run"; an empty action
        // gives "getQuote"; an empty operation returns the action as it is, which may itself be
        // null or empty.
        if (StringUtils.isEmpty(name)) {
            return action;
        }
        return StringUtils.isEmpty(action) ? name : name + '.' + action;
    }
}
