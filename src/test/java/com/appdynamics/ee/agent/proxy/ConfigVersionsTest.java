/*
 * Checks that each ConfigBuilder build that makes a change yields a RuntimeFlags one version
 * higher, and that toResponse(v) carries only the parts changed after version v. Version -1 gets
 * everything, and the version of the backend change gets only the later error change. The current
 * version gets neither part but still gets its agent state. A build with no change returns the
 * very same instance.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The language agents' configuration versions: each change makes a new version, and an agent that holds a version
 * is sent only the parts changed after it.
 */
class ConfigVersionsTest {

    @Test
    void agentGetsOnlyThePartsChangedSinceItsVersion() {
        BackendCfg.BackendConfig backends = BackendCfg.BackendConfig.newBuilder()
                .setPythonDefinition(BackendCfg.BackendConfig.Python.newBuilder()
                        .addDbBackendConfig(BackendCfg.BackendRule.newBuilder().setName("orders-db").setPriority(5)))
                .build();
        RuntimeFlags v1 = new ConfigBuilder(RuntimeFlags.initial(60L)).withBackendConfig(backends).build();
        RuntimeFlags v2 = new ConfigBuilder(v1).withErrorConfig(PHPAgentProtobufs.ErrorConfig.newBuilder()
                .addIgnoredExceptions("NotFound").build()).build();

        // -1 is below every version, so both the backend and the error parts are included.
        PHPAgentProtobufs.ConfigResponse full = v2.toResponse(-1L);
        assertEquals(2L, full.getCurrentVersion());
        assertEquals("orders-db", full.getBackendConfig().getPythonDefinition().getDbBackendConfig(0).getName());
        assertTrue(full.hasErrorConfig());

        // The backend change made version 1, so only the error change made after it is sent.
        PHPAgentProtobufs.ConfigResponse sinceV1 = v2.toResponse(1L);
        assertFalse(sinceV1.hasBackendConfig());
        assertTrue(sinceV1.hasErrorConfig());

        // An agent already at version 2 gets no configuration parts, but the state is still filled
        // in.
        PHPAgentProtobufs.ConfigResponse current = v2.toResponse(2L);
        assertFalse(current.hasBackendConfig() || current.hasErrorConfig());
        assertEquals(PHPAgentProtobufs.ConfigResponse.AgentState.ENABLED, current.getAgentState());

        assertSame(v2, new ConfigBuilder(v2).build(), "no change, no new version");
    }
}
