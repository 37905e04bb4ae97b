/*
 * Registers the two Mule HTTP server correlation interceptors in two steps. initialize always
 * binds their classes by name, while instrument binds new instances as fast interceptors only when
 * the engine is enabled. instrument does not check that initialize has run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.Mule34HTTPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.MuleHTTPServerCorrelationInterceptor;

/**
 * The servlet monitor's Mule part: the Mule HTTP inbound correlation interceptors, registered with the engine by
 * class (initialize) and as fast interceptor instances (instrument).
 */
public class MuleCorrelation {

    private final InstrumentationContext context;

    public MuleCorrelation(InstrumentationContext context) {
        this.context = context;
    }

    public void initialize() {
        // Each class is registered under its own fully qualified name.
        InterceptorClassRegistryBoot.bindClass(MuleHTTPServerCorrelationInterceptor.class.getName(), MuleHTTPServerCorrelationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Mule34HTTPServerCorrelationInterceptor.class.getName(), Mule34HTTPServerCorrelationInterceptor.class);
    }

    public void instrument() {
        // A disabled engine still has the class bindings made by initialize but gets no instances.
        if (!context.isEnabled()) {
            return;
        }
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MuleHTTPServerCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new Mule34HTTPServerCorrelationInterceptor());
    }
}
