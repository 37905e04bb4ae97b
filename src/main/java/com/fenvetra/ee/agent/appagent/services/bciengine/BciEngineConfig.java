/*
 * Holds the engine's enabled switch; the field is volatile, so a value set on one thread is seen
 * by other threads.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * The engine's settings that a kernel flavour may change before the engine starts (ProxyAgentBase.configureBciEngine
 * switches it on).
 */
public class BciEngineConfig {

    private volatile boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
