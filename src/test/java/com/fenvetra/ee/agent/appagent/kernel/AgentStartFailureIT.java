/*
 * Finds the agent jar from this JVM's own -javaagent argument and writes malformed XML where the
 * kernel looks for its configuration, beside that jar. It then launches a separate JVM that uses
 * the jar as both its classpath and its agent while running the example source file. The test
 * passes when the child exits with 0 and prints its normal output, while the agent log records a
 * KernelException. The configuration file and its directory are removed afterwards.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the example application with the built agent jar, as the README does, while the agent's XML file beside the
 * jar is malformed: the kernel's start fails at once, and the application runs on without the agent.
 */
class AgentStartFailureIT {

    @Test
    void applicationRunsWhenTheKernelFailsToStart() throws Exception {
        String agentJar = null;
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("-javaagent:")) {
                // Keeps only the path before any "=options"; if there are several -javaagent
                // arguments the last one wins, and the test needs the JVM to have been started
                // with one.
                agentJar = argument.substring("-javaagent:".length()).split("=", 2)[0];
            }
        }
        File config = new File(new File(new File(agentJar).getParentFile(), JavaAgent.configDirName),
                ConfigFileLocator.CONFIG_FILE_NAME);
        // mkdirs creates the configuration directory when it is missing; File.delete in the
        // finally block removes that directory only if it is then empty.
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "<malformed".getBytes(StandardCharsets.UTF_8));
        Path runtimeDir = Files.createTempDirectory("agent-runtime");
        try {
            Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", agentJar,
                    "-javaagent:" + agentJar + "=appName=shop,tierName=checkout,nodeName=n1,runtimeDir=" + runtimeDir,
                    "example/ExampleApp.java", "0").redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe, and
            // the merged error stream makes the child's messages part of any failure text.
            String output = new String(app.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, app.waitFor(), output);
            assertTrue(output.contains("example app done after 0 s"), output);
            String log = new String(Files.readAllBytes(runtimeDir.resolve("logs").resolve("agent.log")),
                    StandardCharsets.UTF_8);
            assertTrue(log.contains("KernelException"), log);
        } finally {
            config.delete();
            config.getParentFile().delete();
        }
    }
}
