/*
 * Collects for a rule's domain in two ways, both looping over the domain's servers and over the
 * object names that its pattern and query match. collectStats hands each name and metric to a
 * per-server scanner. collectMbeans reads the attribute directly, converts it with MetricReader
 * and reports it through the registry.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.BeanContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricDefinition;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanRuleManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricReader;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.NodeRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads the WebSphere figures a rule asks for, on the servers of its domain: PMI statistics through the statistics
 * scanner, or plain MBean attributes of WebSphere's MBeans.
 */
public class WebSphereHandler {

    private final NodeRegistry registry;
    private final MBeanRuleManager rules;
    /**
     * One scanner per server, made the first time it is needed and reused by later collections.
     */
    private final Map<MBeanServer, WebSphereMBeanScanner> scanners = new HashMap<MBeanServer, WebSphereMBeanScanner>();

    public WebSphereHandler(NodeRegistry registry, MBeanRuleManager rules) {
        this.registry = registry;
        this.rules = rules;
    }

    public void collectStats(BeanContext context) throws Exception {
        for (MBeanServer server : servers(context)) {
            WebSphereMBeanScanner scanner = scanners.get(server);
            if (scanner == null) {
                // If the scanner's constructor fails, the exception leaves collectStats and
                // nothing is cached for that server, so the next call tries again.
                scanner = new WebSphereMBeanScanner(server, registry);
                scanners.put(server, scanner);
            }
            for (ObjectName name : server.queryNames(context.getObjectName(), context.getQueryExp())) {
                for (JmxMetricDefinition metric : context.getAttributes()) {
                    // Every matched name is scanned for every metric; e.g. 2 names and 3 metrics
                    // make 6 scans.
                    scanner.scan(name, context, metric);
                }
            }
        }
    }

    public void collectMbeans(BeanContext context) throws Exception {
        for (MBeanServer server : servers(context)) {
            for (ObjectName name : server.queryNames(context.getObjectName(), context.getQueryExp())) {
                for (JmxMetricDefinition metric : context.getAttributes()) {
                    Long value = MetricReader.readMetric(server.getAttribute(name, metric.getMbeanAttributeName()),
                            metric.getAttributeDefinition());
                    // Only readings that convert to zero or more are reported; null and negative
                    // values are dropped.
                    if (value != null && value > -1L) {
                        // The metric sits under the category node, followed by the object name's
                        // key property list.
                        registry.reportMetric(registry.getMetricDefinition(context.getMetricCategory(),
                                name.getKeyPropertyListString(), metric.getMetricName(), metric), metric, value);
                    }
                }
            }
        }
    }

    private Set<MBeanServer> servers(BeanContext context) {
        Set<MBeanServer> servers = rules.getServerMap().get(context.getDomain());
        // A domain with no servers yields an empty set, so both collect methods then do nothing.
        return servers != null ? servers : java.util.Collections.<MBeanServer>emptySet();
    }
}
