/*
 * Passes the settings that came with the resolved configuration on to the config registry.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigRegistry;

import java.util.Map;

/**
 * Puts the settings that came with the agent's resolved configuration into the config registry, which tells the
 * handlers of each changed key.
 */
class ConfigSettingsLoader {

    void load(Map<String, String> settings) {
        // A null or empty map skips the registry call.
        if (settings != null && !settings.isEmpty()) {
            ConfigRegistry.getInstance().updateValues(settings);
        }
    }
}
