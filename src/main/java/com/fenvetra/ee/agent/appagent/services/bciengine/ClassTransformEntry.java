/*
 * An unchanging pair of a loaded class and the RetransformCallback to notify for it; the
 * constructor checks neither value for null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * A class waiting to be retransformed, with whom to tell when it is.
 */
public class ClassTransformEntry {

    private final Class<?> type;
    private final RetransformCallback callback;

    public ClassTransformEntry(Class<?> type, RetransformCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    public Class<?> getType() {
        return type;
    }

    public RetransformCallback getCallback() {
        return callback;
    }
}
