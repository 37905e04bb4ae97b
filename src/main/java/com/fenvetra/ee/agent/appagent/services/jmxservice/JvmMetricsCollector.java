/*
 * Gathers JVM-level metrics each collection cycle: live thread count, total and currently loaded
 * class counts, and process CPU time, then hands off to a memory collector for the rest. The
 * constructor derives a node for each metric group from one base node, creates the metrics through
 * a shared MetricCreator, and then obtains the platform MXBeans and resolves the process CPU time
 * getter by reflection. collectMetrics does nothing until the kernel's config channel is
 * initialized. The thread, class and CPU steps each switch themselves off for good after their
 * first failure. Config updates go to the memory collector, which getConfig also returns.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import org.apache.log4j.Logger;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Map;

public class JvmMetricsCollector implements JmxConfigHandler {

    /**
     * Decoded once at class load; the entries supply node segments, metric names, a reflective
     * method name, a system property key and log text, always by fixed index.
     */
    private static final String[] encodedStrings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
    };

    public static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    /**
     * Shares the base node, metric factory and CPU listener with this class; it runs last in each
     * cycle and is the only receiver of config updates.
     */
    private final MemoryMetricsCollector configWrapper;
    private final AggregatedMetric threadCountMetric;
    private final AggregatedMetric totalLoadedClassesMetric;
    private final AggregatedMetric loadedClassesMetric;
    private final AggregatedMetric cpuUsageMetric;
    private final MetricCreator metricFactory;
    private final AgentContext2 agentContext;

    /**
     * The null check returns 0 if the class-loading bean was never obtained.
     */
    public int getLoadedClassCount() {
        return this.classLoadingBean != null ? this.classLoadingBean.getLoadedClassCount() : 0;
    }

    private ClassLoadingMXBean classLoadingBean = null;
    private ThreadMXBean threadBean = null;
    private OperatingSystemMXBean osBean = null;
    private Method processCpuTimeMethod = null;
    private final GcTracker cpuListener;
    private final ServiceContext agentKernel;
    /**
     * Set when the CPU getter cannot be found or an invocation throws; nothing clears it, so CPU
     * collection stops for the life of this object.
     */
    private boolean cpuTimeUnavailable;

    /**
     * Like cpuTimeUnavailable, this flag and classCountFailed are only ever set to true, which
     * turns off their step after one logged error.
     */
    private boolean threadCountFailed;
    private boolean classCountFailed;
    private JmxMetricSource uptimeCpuSampler;
    private RuntimeMXBean runtimeBean;
    /**
     * Must be read before createCpuSampler runs, because the JMX-based sampler receives this count
     * when it is built; otherwise it would get 0.
     */
    private int availableProcessors = 0;

    public JvmMetricsCollector(AgentContext2 agentContext, Map<String, String> props,
                               GcTracker cpuListener, ServiceContext agentKernel, boolean headless) {
        super();
        this.agentContext = agentContext;
        this.cpuListener = cpuListener;
        this.agentKernel = agentKernel;
        MetricNode node = new MetricNode(encodedStrings[7]);
        // The base node goes to the memory collector, so each group works on its own copy and
        // appends its segment without changing the shared node.
        MetricNode threadNode = node.copy();
        this.metricFactory = new MetricCreator();
        this.configWrapper = new MemoryMetricsCollector(agentContext, node, props, cpuListener, agentKernel, headless, this.metricFactory);

        threadNode.append(encodedStrings[3]);
        this.threadCountMetric = this.metricFactory.getMetricForOwner(threadNode, encodedStrings[2], agentContext);

        MetricNode classNode = node.copy();
        classNode.append(encodedStrings[5]);
        this.totalLoadedClassesMetric = this.metricFactory.getMetricForOwner(classNode, encodedStrings[4], agentContext);
        // Both class metrics use the same node and differ only by metric name.
        this.loadedClassesMetric = this.metricFactory.getMetricForOwner(classNode, encodedStrings[8], agentContext);

        // Process CPU time only accumulates, so it is registered as a forever-increasing metric
        // rather than an owner metric.
        this.cpuUsageMetric = this.metricFactory.getForeverIncreasingMetric(encodedStrings[6], agentContext);

        // Runs last because createCpuSampler needs metricFactory and agentContext to be set
        // already.
        this.initMXBeans();
    }

    private JmxMetricSource createCpuSampler() {
        // The native sampler is used only when native support is on and CPU time is scaled;
        // otherwise a JMX collector is built with the processor count.
        if (JavaAgent.isNativeSupportEnabled() && JavaAgent.isCpuTimeScaled()) {
            // native sampling when the agent supports it here
            return new NativeCpuSampler();
        }
        return new JmxMetricCollector(this.agentContext, this.metricFactory, this.availableProcessors);
    }

    public void updateConfig(Map<String, String> props) {
        this.configWrapper.reconfigure(props);
    }


    private void initMXBeans() {
        this.classLoadingBean = ManagementFactory.getClassLoadingMXBean();
        this.runtimeBean = ManagementFactory.getRuntimeMXBean();
        this.threadBean = ManagementFactory.getThreadMXBean();
        this.osBean = ManagementFactory.getOperatingSystemMXBean();
        this.availableProcessors = this.osBean.getAvailableProcessors();
        logger.info(encodedStrings[10] + availableProcessors);
        this.uptimeCpuSampler = createCpuSampler();

        try {
            // The getter is looked up by name on the bean's concrete class, and setAccessible lets
            // invoke work even when that class is not public.
            this.processCpuTimeMethod = this.osBean.getClass().getMethod(encodedStrings[13], ReflectionConstants.NO_PARAM_TYPES);
            this.processCpuTimeMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // When the getter is missing, a system property value is logged and CPU collection is
            // disabled before the first cycle.
            logger.info(encodedStrings[9] + System.getProperty(encodedStrings[12]));
            this.cpuTimeUnavailable = true;
        }
        logger.debug(encodedStrings[11]);
    }

    public void collectMetrics() {
        // Skips the whole cycle, so no values are recorded before the config channel is ready.
        if (!agentKernel.getKernel().getConfigManager().getIConfigChannel().isInitialized()) {
            return;
        }
        this.collectThreadMetrics();
        this.collectClassMetrics();

        this.collectCpuMetrics();

        // this one lastly
        this.configWrapper.collectMetrics();

        if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[1]);
        }
    }

    private void collectCpuMetrics() {
        if (this.cpuTimeUnavailable) {
            return;
        }
        try {
            // A null or non-Long result throws here and is handled like any other invocation
            // failure below.
            long cpuNanos = (Long) this.processCpuTimeMethod.invoke(this.osBean);
            // some platforms need the CPU time reading scaled
            if (JavaAgent.isCpuTimeScaled()) {
                // For example, a reading of 5,000,000 becomes 500,000,000 ns, which is 500 ms.
                cpuNanos *= 100;
            }

            // to milliseconds
            long cpuMillis = cpuNanos / 1000000L;
            // Integer division truncates: 1,234,567,890 ns records 1234 ms.
            this.cpuUsageMetric.addValue(cpuMillis);
            // The sampler gets uptime in milliseconds together with the already scaled nanosecond
            // value.
            uptimeCpuSampler.sample(this.runtimeBean.getUptime(), cpuNanos);

            this.cpuListener.onCpuTime(cpuMillis);
        } catch (Throwable t) {
            logger.warn(encodedStrings[15], t);
            this.cpuTimeUnavailable = true;
        }
    }

    private void collectClassMetrics() {
        if (classCountFailed) {
            return;
        }
        try {
            this.totalLoadedClassesMetric.addValue(this.classLoadingBean.getTotalLoadedClassCount());
            this.loadedClassesMetric.addValue(this.classLoadingBean.getLoadedClassCount());
        } catch (Throwable t) {
            logger.error(encodedStrings[14], t);
            classCountFailed = true;
        }
    }

    private void collectThreadMetrics() {
        if (threadCountFailed) {
            return;
        }
        try {
            this.threadCountMetric.addValue(this.threadBean.getThreadCount());
        } catch (Throwable t) {
            logger.error(encodedStrings[0], t);
            threadCountFailed = true;
        }
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void stop() {
    }

    public MetricsSource getConfig() {
        return this.configWrapper;
    }
    
    /**
     * Only a one-character string gets this extra XOR; longer strings pass through unchanged to
     * decodeString.
     */
    static private char[] toXorChars(String s) {
		final char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 'O';
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five key characters picked by index modulo 5, then
	 * interns the result.
	 */
	static private String decodeString(char[] c) {
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] = (char) ((char) c[i] ^ (i % 5 == 0 ? '+' : (i % 5 == 1 ? 'Q' : (i % 5 == 2 ? '.' : (i % 5 == 3 ? 7 : 'O')))));
		}
		return new String(c).intern();
    }
}
