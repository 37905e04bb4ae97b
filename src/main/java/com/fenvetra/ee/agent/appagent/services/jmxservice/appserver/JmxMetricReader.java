/*
 * Asks a new MBeanServerRegistry for the servers grouped by domain and returns that map. On the
 * way it reads ImplementationVersion from the MBeanServerDelegate of the first server that
 * answers. The version is kept in a field, so it is available only after readServers and is not
 * read again once found.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Finds the MBean servers whose MBeans the JMX rules are read from (grouped by MBean domain) and the version of
 * the server that implements them.
 */
public class JmxMetricReader {

    private static final String DELEGATE = "JMImplementation:type=MBeanServerDelegate";

    private final AgentLogger log;
    private final EnvironmentInfo environment;
    private String serverVersion;

    public JmxMetricReader(AgentLogger log, EnvironmentInfo environment) {
        this.log = log;
        this.environment = environment;
    }

    public Map<String, Set<MBeanServer>> readServers() {
        // A null agent id is passed to the registry.
        Map<String, Set<MBeanServer>> servers = new MBeanServerRegistry(log, null).getServersByDomain();
        for (Set<MBeanServer> group : servers.values()) {
            for (MBeanServer server : group) {
                // A server listed under several domains is visited more than once. The null check
                // stops further reads after the first success, and a failed read leaves the
                // version null for the next server to try.
                if (serverVersion == null) {
                    try {
                        serverVersion = String.valueOf(server.getAttribute(new ObjectName(DELEGATE), "ImplementationVersion"));
                    } catch (Exception e) {
                        log.debug("no MBean server version from " + server, e);
                    }
                }
            }
        }
        return servers;
    }

    /** @return the version of the MBean server implementation, once {@link #readServers()} found it. */
    public String getServerVersion() {
        return serverVersion;
    }
}
