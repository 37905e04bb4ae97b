/*
 * Checks how the agent configuration resolves the node name through its resolver handle. A node
 * name that is given resolves at once, with no wait for the controller, and is not self-service.
 * With an empty name, the configuration waits until the stub resolver discovers one, and that name
 * is self-service. When nothing is discovered, the wait fails until a name is reported through the
 * resolver's listener. The last test checks that a system property overrides the controller port.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationFactory;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResolverHandleTest {

    /** A name resolver that discovers the node name on its n-th attempt. */
    static class Names implements NameResolver {
        final String discovered;
        /**
         * Counted down by each tryResolve; the node name becomes visible only once this reaches
         * zero or below.
         */
        int attemptsLeft;
        NameResolverListener listener;

        Names(String discovered, int attempts) {
            this.discovered = discovered;
            this.attemptsLeft = attempts;
        }

        public String getResolvedApp() {
            return "app";
        }

        public String getResolvedTier() {
            return "tier";
        }

        public String getResolvedNode() {
            return attemptsLeft <= 0 ? discovered : null;
        }

        public boolean isFallbackTier() {
            return false;
        }

        public boolean tryResolve() {
            // Decrements before comparing, so Names(x, 3) succeeds on its third call; a null
            // discovered name never succeeds, however many calls are made.
            return --attemptsLeft <= 0 && discovered != null;
        }

        public void setListener(NameResolverListener listener) {
            // Kept so that a test can report a node name later by calling the listener directly.
            this.listener = listener;
        }
    }

    /**
     * A logger that discards every message and reports debug and trace as off.
     */
    static final AgentLogger LOG = new AgentLogger() {
        public boolean isDebugEnabled() { return false; }
        public boolean isTraceEnabled() { return false; }
        public void trace(String m) { }
        public void debug(String m) { }
        public void debug(String m, Throwable t) { }
        public void info(String m) { }
        public void info(String m, Throwable t) { }
        public void warn(String m) { }
        public void warn(String m, Throwable t) { }
        public void error(String m) { }
        public void error(String m, Throwable t) { }
    };

    @Test
    void givenNodeNameResolvesAtOnceAgainstTheLoopbackController() throws Exception {
        // The node name "node-1" is given; the stub resolver never discovers one.
        AgentConfiguration configuration = ConfigurationFactory.create(LOG, "proc", new Names(null, 1), "node-1");
        assertFalse(configuration.shouldWaitForController());
        ResolverHandle handle = configuration.getResolverHandle();
        assertTrue(handle.awaitResolution(1L, 10L));
        assertEquals("node-1", handle.getResolvedNode().getNodeName());
        assertFalse(handle.getResolvedNode().isSelfService());
        // The controller host here resolves to a loopback address.
        assertTrue(InetAddress.getByName(handle.getControllerInfo().getHost()).isLoopbackAddress());
    }

    @Test
    void discoveredNodeNameIsWaitedForAndATimeoutFails() throws Exception {
        // The node name is empty; the stub discovers "found" on its third attempt.
        AgentConfiguration configuration = ConfigurationFactory.create(LOG, "proc", new Names("found", 3), "");
        assertTrue(configuration.shouldWaitForController());
        ResolverHandle handle = configuration.getResolverHandle();
        assertTrue(handle.awaitResolution(2000L, 1L));
        assertEquals("found", handle.getResolvedNode().getNodeName());
        assertTrue(handle.getResolvedNode().isSelfService());

        Names never = new Names(null, 1);
        // A null node name with a resolver that never discovers one.
        ResolverHandle unresolved = ConfigurationFactory.create(LOG, "proc", never, null).getResolverHandle();
        // No name yet, so the wait fails, but the handle can still be waited on afterwards.
        assertFalse(unresolved.awaitResolution(30L, 5L));
        // Reporting the name through the captured listener completes resolution, so the next short
        // wait succeeds.
        never.listener.nodeNameResolved("late");
        assertTrue(unresolved.awaitResolution(1L, 1L));
    }

    @Test
    void aSystemPropertyPointsTheAgentAtAnotherControllerPort() {
        // Set only for the try block and cleared in finally; defaults() reads it on each call, so
        // the last assert sees DEFAULT_PORT again.
        System.setProperty(ControllerInfo.PORT_PROPERTY, "18090");
        try {
            assertEquals(18090, ControllerInfo.defaults().getPort());
        } finally {
            System.clearProperty(ControllerInfo.PORT_PROPERTY);
        }
        assertEquals(ControllerInfo.DEFAULT_PORT, ControllerInfo.defaults().getPort());
    }
}
