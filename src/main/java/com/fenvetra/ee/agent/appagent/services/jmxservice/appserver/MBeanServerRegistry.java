/*
 * Lists every MBeanServer that MBeanServerFactory knows and builds an insertion-ordered map from
 * each domain to the servers that hold it. One server may appear under many domains, and one
 * domain under many servers. A server whose domains cannot be read is logged and left out of the
 * map.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * The MBean servers of this JVM (the platform's and those the app server created), grouped by the MBean domains
 * each holds.
 */
public class MBeanServerRegistry {

    private final AgentLogger log;
    private final String agentId;

    public MBeanServerRegistry(AgentLogger log, String agentId) {
        this.log = log;
        this.agentId = agentId;
    }

    public Map<String, Set<MBeanServer>> getServersByDomain() {
        // The return value is not needed: the call makes sure the platform MBean server exists, so
        // findMBeanServer also returns it.
        ManagementFactory.getPlatformMBeanServer();
        // A null agent id asks for every MBean server registered in this JVM.
        List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
        Map<String, Set<MBeanServer>> byDomain = new LinkedHashMap<String, Set<MBeanServer>>();
        for (MBeanServer server : servers) {
            try {
                for (String domain : server.getDomains()) {
                    Set<MBeanServer> set = byDomain.get(domain);
                    if (set == null) {
                        // LinkedHashSet keeps discovery order and holds a server only once per
                        // domain.
                        set = new LinkedHashSet<MBeanServer>();
                        byDomain.put(domain, set);
                    }
                    set.add(server);
                }
            } catch (RuntimeException e) {
                log.warn("agent " + agentId + ": cannot list the domains of " + server, e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("agent " + agentId + ": MBean domains " + byDomain.keySet() + " on " + servers.size() + " servers");
        }
        return byDomain;
    }
}
