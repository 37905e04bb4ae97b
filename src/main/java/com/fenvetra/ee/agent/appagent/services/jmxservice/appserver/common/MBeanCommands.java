/*
 * Static helpers that print to standard output. runOnServer runs a command word with its argument
 * against one server. runOnServers prints one attribute of one MBean for each server that has the
 * MBean registered, prefixed with that server's default domain.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.io.PrintStream;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The commands of the JMX command-line console: {@code names [pattern]} lists the MBean names a pattern matches,
 * {@code attributes <name>} prints an MBean's attributes; with three words, the value of one attribute of an MBean
 * on every server.
 */
final class MBeanCommands {

    private static final PrintStream out = System.out;

    private MBeanCommands() {
    }

    static void runOnServer(MBeanServer server, String command, String argument) throws Exception {
        if (command.equals("names")) {
            // An empty argument lists every MBean through the pattern *:*.
            ObjectName pattern = new ObjectName(argument.length() == 0 ? "*:*" : argument);
            for (ObjectName name : server.queryNames(pattern, null)) {
                out.println(name);
            }
        } else if (command.equals("attributes")) {
            ObjectName name = new ObjectName(argument);
            for (MBeanAttributeInfo attribute : server.getMBeanInfo(name).getAttributes()) {
                out.println(attribute.getName() + " (" + attribute.getType() + ")");
            }
        } else {
            // Any other command word prints a message instead of throwing.
            out.println("unknown command " + command);
        }
    }

    static void runOnServers(Set<MBeanServer> servers, String attribute, String objectName) throws Exception {
        ObjectName name = new ObjectName(objectName);
        for (MBeanServer server : servers) {
            // Servers without the MBean are skipped silently; a malformed name or a failing read
            // throws to the caller.
            if (server.isRegistered(name)) {
                out.println(server.getDefaultDomain() + ": " + attribute + " = " + server.getAttribute(name, attribute));
            }
        }
    }
}
