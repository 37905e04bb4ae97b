/*
 * Carries a data gatherer config as an interceptor handle and finds it again by site id, by
 * searching that site's bindings for a handle of this type. Attaching and lookup meet only through
 * the interceptor registry, so a config is found only for sites where a binding was given this
 * handle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The data gatherer configuration that {@link WebServiceInterceptorInstaller} attaches to a SOAP interceptor's binding:
 * it says where the SOAP message is found in the intercepted call. The interceptor finds it again by the site it is
 * called at.
 */
public class ConfigResolver implements InterceptorHandle {

    private final MethodInvocationDataGathererConfig config;

    public ConfigResolver(MethodInvocationDataGathererConfig config) {
        this.config = config;
    }

    /** The configuration of the SOAP binding woven at the site, or null. */
    public static MethodInvocationDataGathererConfig resolve(int siteId) {
        // The registry is reached through the global transaction monitor, so static interceptor
        // code can call this without being passed any references.
        InstrumentationEntry site = TransactionMonitorService3.getTransactionMonitor().getBciEngine()
                .getInterceptorRegistry().getInterceptor(siteId);
        // A site id the registry does not know gives null.
        if (site == null) {
            return null;
        }
        // Returns the config of the first ConfigResolver among the site's bindings; if several
        // bindings carry one, the later ones are never read.
        for (InterceptorBinding binding : site.getBindings()) {
            if (binding.getHandle() instanceof ConfigResolver) {
                return ((ConfigResolver) binding.getHandle()).config;
            }
        }
        return null;
    }
}
