/*
 * Tries the context class loader first and then the loader of this class, answering true as soon
 * as either can load the name; a null or empty name is false at once.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

/**
 * Whether a class can be loaded in this JVM, from the current thread's class loader or the agent's, without
 * initialising it.
 */
public final class ClassAvailability {

    private ClassAvailability() {
    }

    public static boolean isAvailable(String className) {
        if (className == null || className.isEmpty()) {
            return false;
        }
        ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(), ClassAvailability.class.getClassLoader()};
        for (ClassLoader loader : loaders) {
            try {
                // Passing false skips static initialisers; a null context loader means the
                // bootstrap loader, and a LinkageError such as a missing dependency counts as not
                // loadable.
                Class.forName(className, false, loader);
                return true;
            } catch (ClassNotFoundException | LinkageError e) {
                // not visible from this loader
            }
        }
        return false;
    }
}
