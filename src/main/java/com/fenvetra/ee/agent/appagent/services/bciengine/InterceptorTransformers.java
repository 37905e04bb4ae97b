/*
 * Static factory that copies an interceptor's dispatcher class and id into an InlineTransformer,
 * whose constructor is package-private.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/** Makes the inline transformers of interceptors. */
public final class InterceptorTransformers {

    private InterceptorTransformers() {
    }

    /** The inline weaving of an interceptor: its calls go to its own dispatcher, under its id. */
    public static InlineTransformer createInlineTransformer(AFastMethodInterceptor interceptor) {
        return new InlineTransformer(interceptor.getDelegator(), interceptor.getInterceptorId());
    }
}
