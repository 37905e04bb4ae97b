/*
 * Services see the agent through this one object. It wraps the kernel implementation, a lookup of
 * running services, the Instrumentation handle and a list of registered components. It forwards
 * directory, scheduler and metric requests to the kernel, AgentContext or AgentConfiguration.
 * Construction also publishes the object as the static instance, so getInstance returns the most
 * recently built one.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricSpecException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLimitReachedException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context the lifecycle manager hands each service: the kernel, the running services (found by type), the
 * shared components the lifecycle manager registers, the agent's scheduler, and the node's metrics.
 */
public class AgentKernel implements ServiceContext, AgentContext2 {

    private final ServiceLookup lookup;
    private final Instrumentation instrumentation;
    private final AgentKernelImpl kernel;
    /**
     * Copy-on-write, so getService can iterate while another thread registers a component.
     */
    private final List<Object> components = new CopyOnWriteArrayList<Object>();
    /**
     * Only setShuttingDown changes it; volatile so services on other threads see the change.
     */
    private volatile boolean shuttingDown;

    private static volatile AgentKernel instance;

    public AgentKernel(ServiceLookup lookup, Instrumentation instrumentation, AgentKernelImpl kernel) {
        this.lookup = lookup;
        this.instrumentation = instrumentation;
        this.kernel = kernel;
        // Published from the constructor; getInstance returns null until the first AgentKernel is
        // built.
        instance = this;
    }

    /**
     * The service context of the running kernel.
     */
    public static AgentKernel getInstance() {
        return instance;
    }

    /**
     * The business-transaction metrics of one scope and component, reported through the node's metrics.
     */
    public MetricAggregator createMetricsForId(String scope, long componentId) {
        // Builds a new aggregator on each call, bound to the node's collector, the scope and the
        // component id.
        return new MetricAggregator(getMetricCollector(), scope, componentId);
    }

    /**
     * Whether the woven interceptors are switched off (the agent is disabled).
     */
    public boolean isInstrumentationDisabled() {
        // Reads the dispatcher's global switch directly; this class keeps no flag of its own for
        // it.
        return BaseMethodInterceptorDelegatorBoot.isAgentDisabled();
    }

    /**
     * Whether the kernel is stopping its services.
     */
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }

    public IAgentKernel getKernel() {
        return kernel;
    }

    public AgentService getService(Class<?> serviceType) {
        // The lookup wins. Components are only a fallback, matched by the type and by
        // AgentService, with the first registered winning; the result is null when neither source
        // has one.
        AgentService service = lookup.find(serviceType);
        if (service == null) {
            for (Object component : components) {
                if (serviceType.isInstance(component) && component instanceof AgentService) {
                    return (AgentService) component;
                }
            }
        }
        return service;
    }

    public void registerComponent(Object component) {
        components.add(component);
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public EnvironmentInfo getEnvironmentInfo() {
        return AgentConfiguration.getScheduler();
    }

    public String getAgentId() {
        // The JVM's runtime MXBean name, the same on every call within one process.
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public String getAgentDir() {
        // The install directory, then the platform separator, then AgentKernelImpl.agentDirName.
        return kernel.getInstallDir() + File.separator + AgentKernelImpl.agentDirName;
    }

    public String getRuntimeDirectory() {
        return kernel.getAgentRuntimeDir();
    }

    public String getConfigDirectory() {
        // Comes from AgentContext rather than the kernel, so it reflects the context's most recent
        // init.
        return AgentContext.getInstance().getConfigDirectory();
    }

    public String getBaseDirectory() {
        return kernel.getInstallDir();
    }

    public String getNodeDirectoryName() {
        return kernel.getNodeDirName();
    }

    public Object getAgentInstance() {
        // Returns the current AgentContext, typed as Object and read fresh on each call.
        return AgentContext.getInstance();
    }

    public AgentContext2 getAgentContext() {
        return this;
    }

    public AggregatedMetric createMetric(String name, MetricAggregatorType aggregator, MetricTimeRollupType timeRollup,
                                         MetricClusterRollupType clusterRollup, MetricHoleHandlingType holeHandling)
            throws MetricCreationException, MetricDefinitionException {
        try {
            // The collector turns the spec into a metric. Its two failure kinds are rewrapped,
            // with the metric name, into the checked exceptions that AgentContext2 declares.
            return getMetricCollector().getMetric(new MetricSpec(name, aggregator, timeRollup, clusterRollup, holeHandling));
        } catch (InvalidMetricSpecException e) {
            throw new MetricDefinitionException(name, e);
        } catch (MetricLimitReachedException e) {
            throw new MetricCreationException(name, e);
        }
    }

    public MetricCollector getMetricCollector() {
        // Resolved through the lifecycle manager on every call, so that manager must exist before
        // metrics are created or read.
        return kernel.getLifeCycleManager().getConfigService().getReporter();
    }

    public CommonServices getCommonServices() {
        // The event publisher's reporter serves as the common services here.
        return kernel.getLifeCycleManager().getEventPublisher().getReporter();
    }
}
