/*
 * Class loader with no loading logic of its own, so every lookup goes to its parent, the loader of
 * RequestFieldReader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * Where RequestFieldReader looks for its bridge class when the request's class has no loader of its own
 * (a bootstrap class): the agent's loader.
 */
class FallbackClassLoader extends ClassLoader {

    FallbackClassLoader() {
        super(RequestFieldReader.class.getClassLoader());
    }
}
