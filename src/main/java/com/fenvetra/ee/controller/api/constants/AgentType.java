/*
 * Two constants; any code comparing names depends on these exact spellings.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * The kind of agent a node runs.
 */
public enum AgentType {
    APP_AGENT, PYTHON_APP_AGENT
}
