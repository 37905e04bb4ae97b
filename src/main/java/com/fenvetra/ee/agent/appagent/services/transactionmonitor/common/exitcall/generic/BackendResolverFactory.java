/*
 * Reflective factory that finds a resolver class's public constructor taking an
 * AGenericExitPointDelegate and invokes it with the given delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

/**
 * Creates the backend resolver of a generic exit point type from its class, by the constructor that takes
 * the exit point's delegate.
 */
final class BackendResolverFactory {

    private BackendResolverFactory() {
    }

    static AGenericExitTypeBackendResolver create(Class<?> resolverClass, AGenericExitPointDelegate delegate)
            throws ReflectiveOperationException {
        // getConstructor finds only public constructors, so a class without one throws
        // NoSuchMethodException. A class that is not a resolver subclass fails the cast with
        // ClassCastException.
        return (AGenericExitTypeBackendResolver) resolverClass.getConstructor(AGenericExitPointDelegate.class)
                .newInstance(delegate);
    }
}
