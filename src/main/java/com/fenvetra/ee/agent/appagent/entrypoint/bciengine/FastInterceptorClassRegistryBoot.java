/*
 * Hands a fast interceptor instance to InterceptorClassRegistry under its runtime class name and
 * holds the collection-capture switch. It also re-exports four interceptor ids from
 * FastInterceptorClassRegistry, so callers reach them through this class.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/**
 * Binds the instance of a fast interceptor, which the engine then uses for every binding of its class. Loaded from the boot class path, beside the dispatcher.
 */
public class FastInterceptorClassRegistryBoot {

    /**
     * Starts true, so collection capture stays off until the setter is called with false; volatile
     * so the change is seen on every thread.
     */
    private static volatile boolean disableCollectionCaptureInstrumentation = true;

    public static void bindFastInterceptorInstance(AFastMethodInterceptor interceptor) {
        // Keyed by the instance's concrete class name, so a second instance of the same class is
        // registered under the same key.
        InterceptorClassRegistry.register(interceptor.getClass().getName(), interceptor);
    }

    /** Switches the collection-capture interceptors of the object monitor off (true) or on (false). */
    public static void setDisableCollectionCaptureInstrumentation(boolean disable) {
        disableCollectionCaptureInstrumentation = disable;
    }

    public static boolean isDisableCollectionCaptureInstrumentation() {
        return disableCollectionCaptureInstrumentation;
    }

    public static int getActivityMarkerInterceptorId() {
        return FastInterceptorClassRegistry.ACTIVITY_MARKER;
    }

    public static int getActivityProcessingLoopInterceptorId() {
        return FastInterceptorClassRegistry.ACTIVITY_PROCESSING_LOOP;
    }

    public static int getActivityProducerInProcessCorrelationInterceptorId() {
        return FastInterceptorClassRegistry.ACTIVITY_PRODUCER_IN_PROCESS_CORRELATION;
    }

    public static int getActivityProducerMultiExitInterceptorId() {
        return FastInterceptorClassRegistry.ACTIVITY_PRODUCER_MULTI_EXIT;
    }
}
