/*
 * Goes through every MBean server in every group and tries to build a statistics scanner on each
 * server not tried before. A success is logged at info. A RuntimeException from the scanner's
 * constructor is taken to mean the server has no WebSphere statistics, and is logged at debug.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.NodeRegistry;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;

/**
 * Finds, among the MBean servers, those whose statistics can be scanned (the WebSphere statistics classes load
 * there), once per server.
 */
public class WebSphereDiscovery {

    private static final Logger logger = Logger.getLogger(WebSphereDiscovery.class);

    private final NodeRegistry registry;
    /**
     * Holds every server tried, whether or not the try worked, so each server is tried only once
     * for the life of this object.
     */
    private final Set<MBeanServer> seen = new HashSet<MBeanServer>();

    public WebSphereDiscovery(NodeRegistry registry) {
        this.registry = registry;
    }

    public void discover(Map<String, Set<MBeanServer>> servers) {
        for (Set<MBeanServer> group : servers.values()) {
            for (MBeanServer server : group) {
                if (seen.add(server)) {
                    try {
                        // The scanner is built only as a test and is not kept.
                        new WebSphereMBeanScanner(server, registry);
                        logger.info("WebSphere statistics can be scanned on " + server);
                    } catch (RuntimeException notWebSphere) {
                        logger.debug("no WebSphere statistics on " + server, notWebSphere);
                    }
                }
            }
        }
    }
}
