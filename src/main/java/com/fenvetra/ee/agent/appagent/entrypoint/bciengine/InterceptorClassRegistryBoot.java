/*
 * Forwards each name-to-class binding straight to InterceptorClassRegistry.registerClass, adding
 * no checks of its own.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;

/**
 * Binds an interceptor class under its name, for the engine to make its one instance when a binding first needs it.
 * Loaded from the boot class path, beside the dispatcher.
 */
public class InterceptorClassRegistryBoot {

    public static void bindClass(String className, Class<?> interceptorClass) {
        InterceptorClassRegistry.registerClass(className, interceptorClass);
    }
}
