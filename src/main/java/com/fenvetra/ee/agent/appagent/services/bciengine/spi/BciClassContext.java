package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class being woven, as the engine's listeners see it.
 */
public final class BciClassContext {
    private final String className;

    public BciClassContext(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
