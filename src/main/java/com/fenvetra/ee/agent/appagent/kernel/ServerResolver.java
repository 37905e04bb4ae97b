/*
 * Registers MBeans with the platform MBean server and remembers each name it registered in a
 * concurrent set, so the names can be listed or later deregistered from whichever server holds
 * them. Lookups and the domain listing walk every server the JVM knows: the platform server first,
 * then those MBeanServerFactory reports.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService2;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import org.apache.log4j.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MBean servers of this JVM, as the dynamic service manager uses them: it registers the MBeans of the services
 * it loads with the platform MBean server, and finds the server that holds a given MBean.
 */
class ServerResolver {

    private static final Logger logger = Logger.getLogger(ServerResolver.class.getName());

    /**
     * A concurrent set, so the listing below can iterate it while names are added or removed
     * without a ConcurrentModificationException.
     */
    private final Set<ObjectName> registered = ConcurrentHashMap.newKeySet();

    /**
     * @return the name the MBean is registered under, or null when it could not be registered now
     */
    ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName objectName, AgentService2 service) {
        try {
            // The server returns the name actually used, which JMX lets an MBean change while it
            // registers, so that name, not the requested one, is given to the MBean, stored and
            // returned.
            ObjectName name = ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, objectName).getObjectName();
            mbean.setObjectName(name);
            registered.add(name);
            logger.info("MBean " + name + " registered" + (service != null ? " for " + service.getName() : ""));
            return name;
        } catch (Exception e) {
            logger.warn("MBean " + objectName + " not registered: " + e);
            // Any failure, such as a name already in use, is logged and turned into null instead
            // of being thrown.
            return null;
        }
    }

    void deregisterMBean(ObjectName objectName) {
        try {
            // The name leaves the set first, so it is no longer listed even if the unregister
            // below fails.
            registered.remove(objectName);
            MBeanServer server = lookup(objectName);
            // When no server holds the name there is nothing to unregister, and no warning is
            // logged.
            if (server != null) {
                server.unregisterMBean(objectName);
            }
        } catch (Exception e) {
            logger.warn("MBean " + objectName + " not deregistered: " + e);
        }
    }

    String[] getMBeanServerDomainNames() {
        // Insertion order is kept and duplicates are dropped, so a domain present in two servers
        // appears once, at the position of the first server that has it.
        Set<String> domains = new LinkedHashSet<String>();
        for (MBeanServer server : servers()) {
            for (String domain : server.getDomains()) {
                domains.add(domain);
            }
        }
        return domains.toArray(new String[0]);
    }

    String getDynamicServiceMBeanObjectNames() {
        StringBuilder names = new StringBuilder();
        // Names are joined with commas and no spaces; with nothing registered the result is an
        // empty string, and the order follows the set, not the order of registration.
        for (ObjectName name : registered) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(name);
        }
        return names.toString();
    }

    /**
     * @return the MBean server that holds the named MBean, or null when none does
     */
    MBeanServer lookup(ObjectName objectName) {
        for (MBeanServer server : servers()) {
            if (server.isRegistered(objectName)) {
                return server;
            }
        }
        return null;
    }

    private static List<MBeanServer> servers() {
        List<MBeanServer> servers = new ArrayList<MBeanServer>();
        servers.add(ManagementFactory.getPlatformMBeanServer());
        // Passing null asks for every server created through the factory; the contains check keeps
        // a server already listed, such as the platform server, from being visited twice.
        for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
            if (!servers.contains(server)) {
                servers.add(server);
            }
        }
        return servers;
    }
}
