/*
 * Returns the class loader of an object's runtime class. A null object throws
 * NullPointerException, and a class from the bootstrap loader gives null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Finds the class loader a provider's classes are read from: the one that loaded the invoked object's class.
 */
final class ClassLoaderFinder {

    private ClassLoaderFinder() {
    }

    static ClassLoader forObject(Object object) {
        return object.getClass().getClassLoader();
    }
}
