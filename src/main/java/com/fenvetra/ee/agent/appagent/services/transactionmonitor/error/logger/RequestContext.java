/*
 * Immutable holder that carries a custom logger's definition from its binding to the interceptor
 * that reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;

/** The configuration a custom logger's binding carries to the ArgumentInterceptor: the logger's definition. */
public class RequestContext implements InterceptorHandle {

    private final CustomLoggerDefinition definition;

    public RequestContext(CustomLoggerDefinition definition) {
        // Stored as given, with no check for null.
        this.definition = definition;
    }

    public CustomLoggerDefinition getDefinition() {
        return definition;
    }
}
