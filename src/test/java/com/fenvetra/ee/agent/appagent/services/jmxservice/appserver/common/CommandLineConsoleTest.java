/*
 * Runs console commands against the platform MBean server: a names query for a domain with no
 * beans completes, while asking for the attributes of an unregistered name throws
 * InstanceNotFoundException.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;

import org.junit.jupiter.api.Test;

class CommandLineConsoleTest {

    @Test
    void singleServerConsoleRunsCommandsOnItsServer() throws Exception {
        CommandLineConsole console = new CommandLineConsole(ManagementFactory.getPlatformMBeanServer());
        console.execute("names test.console:*");
        assertThrows(InstanceNotFoundException.class, () -> console.execute("attributes test.console:type=Missing"));
    }
}
