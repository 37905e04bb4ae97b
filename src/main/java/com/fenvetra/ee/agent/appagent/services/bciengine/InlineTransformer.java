/*
 * Holds the two values an inline weave needs, both fixed at construction: the dispatcher class and
 * the interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * How an interceptor is woven inline: the dispatcher class whose static calls are woven into the method, and the
 * interceptor's id, under which the dispatcher finds it.
 */
public final class InlineTransformer {

    private final Class delegator;
    private final int interceptorId;

    /**
     * Package-private, so code outside this package gets instances only through
     * InterceptorTransformers.
     */
    InlineTransformer(Class delegator, int interceptorId) {
        this.delegator = delegator;
        this.interceptorId = interceptorId;
    }

    public Class getDelegator() {
        return this.delegator;
    }

    public int getInterceptorId() {
        return this.interceptorId;
    }
}
