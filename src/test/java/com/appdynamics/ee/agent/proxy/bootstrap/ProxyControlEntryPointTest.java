package com.appdynamics.ee.agent.proxy.bootstrap;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Starts the proxy's main class as the README does: a start that fails ends the process with a failure status, so a
 * supervisor or script sees it.
 */
class ProxyControlEntryPointTest {

    @Test
    void failedStartEndsWithFailureStatus() throws Exception {
        Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ProxyControlEntryPoint.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(proxy.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, proxy.waitFor(), output);
    }
}
