/*
 * Checks the default properties and display name that a SOAP exit call gets when no naming rules
 * apply. A call that has a service name is keyed and named by that service. A call whose service
 * name is empty falls back to its transport URL. Each case builds a correlator over one shared
 * execution environment and a stub call context, builds the default properties, and passes them to
 * buildDisplayName with an empty map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.ConfigKeys;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The web-service exit call's default naming: by the service it calls, else by the URL it is sent to. */
class WebServiceExitNamingTest {

    /**
     * Stub call context where only the service and URL vary between cases; the operation is always
     * "quote", so it cannot decide which name is chosen.
     */
    private static CallContext call(final String service, final String url) {
        return new CallContext() {
            public String getServiceName() {
                return service;
            }

            public String getOperationName() {
                return "quote";
            }

            public String getTransportUrl() {
                return url;
            }
        };
    }

    @Test
    void exitCallIsNamedByItsServiceElseByItsUrl() throws Exception {
        // Applies an empty rule list first, so the names checked below are the built-in defaults
        // and not ones derived from rules.
        BaseExitCallResolver.applyRules(Collections.emptyList(), true);
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(new Object(), "QuotesClient", "quote", new Object[0]);

        // The expected map has exactly one entry, keyed by ConfigKeys.keyFor with the same
        // constant in both positions, and the display name is that entry's value.
        SoapRequestCorrelator byService = new SoapRequestCorrelator(env, call("Quotes", "http://localhost:8080/quotes"));
        Map<String, String> properties = byService.buildDefaultProperties();
        assertEquals(Collections.singletonMap(ConfigKeys.keyFor(WebServiceExitCallConstants.SERVICE_NAME,
                WebServiceExitCallConstants.SERVICE_NAME), "Quotes"), properties);
        assertEquals("Quotes", byService.buildDisplayName(properties, Collections.<String, String>emptyMap()));

        // The service name is the empty string, not null, and that is what makes this call fall
        // back to the URL.
        SoapRequestCorrelator byUrl = new SoapRequestCorrelator(env, call("", "http://localhost:8080/quotes"));
        properties = byUrl.buildDefaultProperties();
        assertEquals(Collections.singletonMap(ConfigKeys.keyFor(WebServiceExitCallConstants.TRANSPORT_URL,
                WebServiceExitCallConstants.TRANSPORT_URL), "http://localhost:8080/quotes"), properties);
        assertEquals("http://localhost:8080/quotes", byUrl.buildDisplayName(properties, Collections.<String, String>emptyMap()));
    }
}
