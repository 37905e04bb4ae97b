/*
 * Unchecked wrapper whose suppressed flag is fixed at construction from the type of its cause.
 */
package com.fenvetra.ee.agent.util.reflect;

/**
 * Failure of a reflective access (field read or write, method call, instantiation) made through {@link ReflectionUtil}.
 * A failure caused by a missing member or a null target is expected when probing objects of unknown versions: it is
 * marked suppressed, and callers log only the failures that are not.
 */
public class ReflectionException2 extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final boolean suppressed;

    public ReflectionException2(Throwable cause) {
        // The message defaults to the cause's toString, or to "null" when the cause is null.
        this(String.valueOf(cause), cause);
    }

    public ReflectionException2(String message, Throwable cause) {
        super(message, cause);
        // Only these three cause types set the flag. A NoSuchMethodException cause gives true,
        // while IllegalAccessException or ClassNotFoundException give false. Subclasses of the
        // three count too, since instanceof is used.
        this.suppressed = cause instanceof NoSuchFieldException || cause instanceof NoSuchMethodException
                || cause instanceof NullPointerException;
    }

    public boolean isSuppressed() {
        return suppressed;
    }
}
