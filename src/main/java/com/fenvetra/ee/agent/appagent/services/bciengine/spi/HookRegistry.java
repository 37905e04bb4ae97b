/*
 * Sink for ClassHookBinding instances that services hand to the engine.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The class-load hooks services register with the engine. */
public interface HookRegistry {

    void registerHook(ClassHookBinding hook);
}
