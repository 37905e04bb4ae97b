/*
 * Holds one ControllerRequestFactory, a PojoMatchTypeMap created when the class is initialised,
 * and hands that same instance to every caller.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * The kernel's one controller request factory.
 */
public final class KernelServices {

    private static final ControllerRequestFactory requestFactory = new PojoMatchTypeMap();

    private KernelServices() {
    }

    public static ControllerRequestFactory getInstance() {
        return requestFactory;
    }
}
