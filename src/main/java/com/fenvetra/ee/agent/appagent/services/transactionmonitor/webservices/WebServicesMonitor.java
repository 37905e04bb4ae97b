/*
 * Holds the instrumentation context, the snapshot manager and the latest configurations, and
 * installs every web-service framework's interceptors through refresh. instrument must be called
 * first, because refresh does nothing while the context is null. The setters may replace the
 * volatile configurations at any time from other threads. getMatchPointConfig prefers an
 * explicitly set match-point config over the transaction config. Installation runs at most once
 * for the monitor's lifetime, even if configurations change later.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsInstrumentation;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

/**
 * The web-service part of the transaction monitor's instrumentation: once the web-service handler is instrumented and
 * its transaction configuration leaves it enabled, the installers of each web-service framework bind their entry and
 * exit interceptors (each framework's classes are woven only where the application loads them).
 */
public class WebServicesMonitor {

    private InstrumentationContext instrumentationContext;
    private SnapshotManager snapshotManager;
    /**
     * Volatile so that setter calls from other threads are seen by refresh and by the getters.
     */
    private volatile TransactionMatchPointConfig transactionConfig;
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointMatchRules serviceEndpoints;
    /**
     * Read and written only inside the synchronized refresh; once set it is never reset.
     */
    private boolean installed;

    /**
     * Only stores the inputs; nothing is bound until refresh is called.
     */
    public void instrument(InstrumentationContext instrumentationContext, SnapshotManager snapshotManager,
                           TransactionMatchPointConfig transactionConfig, ServiceEndpointMatchRules serviceEndpoints) {
        this.instrumentationContext = instrumentationContext;
        this.snapshotManager = snapshotManager;
        this.transactionConfig = transactionConfig;
        this.serviceEndpoints = serviceEndpoints;
    }

    public void setTransactionConfig(TransactionMatchPointConfig transactionConfig) {
        this.transactionConfig = transactionConfig;
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setServiceEndpoints(ServiceEndpointMatchRules serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        // Until a non-null match-point config is set, the transaction config serves in its place.
        return matchPointConfig != null ? matchPointConfig : transactionConfig;
    }

    public ServiceEndpointMatchRules getServiceEndpoints() {
        return serviceEndpoints;
    }

    /** Installs the frameworks' interceptors, once: their bindings do not change with the configuration. */
    public synchronized void refresh() {
        // The volatile field is read once, so the check below sees one consistent value.
        TransactionMatchPointConfig config = transactionConfig;
        // A null config counts as enabled. While the config is disabled, installation waits, and a
        // later refresh after it is enabled again installs.
        if (installed || instrumentationContext == null || (config != null && !config.isEnabled())) {
            return;
        }
        // The flag is set before any installer runs, so an installer that throws leaves it set,
        // and the installers that follow are not retried on a later refresh.
        installed = true;
        InstrumentationContext context = instrumentationContext;
        // The installers run in this fixed order, each given the same context and, where it takes
        // one, the same snapshot manager.
        new NameRule(context, snapshotManager).register();
        new WebServiceMonitorRegistrar(context, snapshotManager).install();
        new WebServiceInstrumentation(context, snapshotManager).installInterceptors();
        new WebServicesMonitorInstaller(context, snapshotManager).installMatchers();
        new WebServiceInterceptorRegistrar(context).installInterceptors();
        new HttpServletInterceptorBinder(context, snapshotManager).register();
        new WebServiceMonitorBootstrap(context, snapshotManager).install();
        new JaxRsInstrumentation(context).register();
        new ServletInterceptorConfigurator(context, snapshotManager).configure();
        new TransactionMonitorWebServicesConfigurator(Logger.getLogger(WebServicesMonitor.class), context).configure();
        new XFireInstrumentationInstaller(context).install();
        // This installer is also registered for configuration property changes, so it keeps
        // reacting after installation; the kernel must be reachable through
        // TransactionMonitorService3's service context by then.
        WebServiceNamingConfig cxf = new WebServiceNamingConfig(context, snapshotManager);
        cxf.install();
        TransactionMonitorService3.getServiceContext().getKernel().getConfigManager().registerConfigPropertyChangeListener(cxf);
    }
}
