/*
 * Rewrites the debug file on each run. It writes the service's property map, then, for each
 * MBeanServer and each pattern in the shared debugPatterns list, the matching names with every
 * attribute and its value. Any failure while writing, a malformed pattern included, ends the whole
 * dump with a single warning.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Writes, once, the MBeans that the debug patterns (ObjectName patterns) match on every MBean server, with their
 * attribute values, and the JMX service's properties, to {@code jmx-debug.txt} in the agent's directory.
 */
public class DebugTask implements Task {

    private static final Logger logger = Logger.getLogger(DebugTask.class);

    /**
     * A static volatile list shared by all instances; with the empty default, only the properties
     * and the server lines are written.
     */
    public static volatile List<String> debugPatterns = Collections.emptyList();

    private final String agentDir;
    private final ConfigData config;

    public DebugTask(String agentDir, ConfigData config) {
        this.agentDir = agentDir;
        this.config = config;
    }

    public void run() {
        File file = new File(agentDir, "jmx-debug.txt");
        // FileWriter without append truncates the previous dump.
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            // A null config is written as "properties: null".
            out.println("properties: " + (config == null ? null : config.getProperties()));
            for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
                out.println("server " + server.getDefaultDomain());
                for (String pattern : debugPatterns) {
                    // A null query expression returns every name the pattern matches.
                    for (ObjectName name : server.queryNames(new ObjectName(pattern), null)) {
                        out.println("  " + name);
                        for (MBeanAttributeInfo attribute : server.getMBeanInfo(name).getAttributes()) {
                            Object value;
                            try {
                                value = server.getAttribute(name, attribute.getName());
                            } catch (Exception e) {
                                value = e;
                            }
                            out.println("    " + attribute.getName() + " = " + value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("cannot write " + file, e);
        }
    }
}
