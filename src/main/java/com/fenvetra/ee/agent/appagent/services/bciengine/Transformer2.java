/*
 * Single-method interface from a binding's ClassMetadata to the InterceptorHandle built for it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;

/**
 * Turns the class metadata of a binding read from the interceptor class list (its XML element) into the handle the
 * binding's interceptor reads at run time, as the kernel's config watcher applies the list.
 */
public interface Transformer2 {

    InterceptorHandle transform(ClassMetadata metadata);
}
