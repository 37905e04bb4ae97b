/*
 * The raw Instrumentation is exposed, but the engine installs its transformer through
 * addTransformer2. Retransformation has three entry points: a callback with classes that may
 * throw, a batch of ClassTransformEntry records, and a callback form that declares no checked
 * exception. The JVM refuses retransformation when it is unsupported, so check
 * isRetransformSupported first.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformCallback;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;

/**
 * The JVM's instrumentation as the engine uses it: installing its transformer and retransforming loaded classes.
 */
public interface InstrumentationManager {

    Instrumentation getInstrumentation();

    boolean isRetransformSupported();

    void addTransformer2(ClassFileTransformer transformer);

    /** Retransforms these classes now, or later when the engine holds retransformations back. */
    void retransformWith(RetransformCallback callback, Class<?>... classes) throws InstrumentationException;

    void retransformAll(ClassTransformEntry[] transforms);

    void retransformAndNotify(RetransformCallback callback, Class[] classes);
}
