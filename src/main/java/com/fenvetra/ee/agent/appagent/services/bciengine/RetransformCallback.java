/*
 * Callback that receives, as varargs, the classes a retransformation changed.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Told which classes were retransformed.
 */
public interface RetransformCallback {

    void onRetransform(Class<?>... classes);
}
