/*
 * Immutable pair of a class's name and its defining loader, built for each class
 * (AbstractClassFilter builds one from a ClassDescriptor) and handed to filters and listeners.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class being woven, as the engine's listeners see it.
 */
public final class BciClassContext {
    private final String className;
    private final ClassLoader classLoader;

    public BciClassContext(String className) {
        // The loader is unknown here and left null, which reads the same as the bootstrap loader.
        this(className, null);
    }

    public BciClassContext(String className, ClassLoader classLoader) {
        this.className = className;
        this.classLoader = classLoader;
    }

    public String getClassName() {
        return className;
    }

    /** The loader defining the class, when the engine knows it (null otherwise or for the bootstrap loader). */
    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
