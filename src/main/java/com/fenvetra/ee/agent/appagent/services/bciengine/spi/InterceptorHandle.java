package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The per-binding configuration that a binding carries to its interceptor (InterceptorBinding.setConfig); the
 * interceptor finds it again through the bindings of the site it is called for.
 */
public interface InterceptorHandle {
}
