package com.fenvetra.ee.agent.appagent.services.bciengine;

/** An interceptor whose woven calls go to a dispatcher of its own instead of the engine's common one. */
public interface FastInterceptor {

    /** The dispatcher class whose woven calls reach this interceptor. */
    Class getDelegator();
}
