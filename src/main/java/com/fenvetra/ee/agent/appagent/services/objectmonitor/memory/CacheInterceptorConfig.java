/*
 * Immutable handle built once per binding; the transformer is created in the constructor, so every
 * interception reuses the same one.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;

/**
 * The handle that a custom cache's binding carries to its interceptor: how to name the cache object (the kind of
 * transformer, which is also the category the object is reported under, applied to its identifying getter), and
 * the id and configuration of the controller's custom cache configuration.
 */
public class CacheInterceptorConfig implements InterceptorHandle {

    private final ObjectDataTransformer transformer;
    /**
     * Also kept as a field of its own, because getRuleId returns it directly.
     */
    private final String category;
    private final long configId;
    private final CustomCacheConfiguration configuration;

    public CacheInterceptorConfig(String identifyingName, String category, long configId,
                                  CustomCacheConfiguration configuration) {
        // The transformer gets the category as its kind and a one-element array holding the
        // identifying name.
        this.transformer = new ObjectDataTransformer(category, new String[]{identifyingName});
        this.category = category;
        this.configId = configId;
        this.configuration = configuration;
    }

    public ObjectDataTransformer getTransformer() {
        return transformer;
    }

    /** The category the cache object is reported under. */
    public String getRuleId() {
        return category;
    }

    /** The id of the custom cache configuration. */
    public Long getRuleSettings() {
        // Boxes the primitive id, so the result is never null.
        return configId;
    }

    public CustomCacheConfiguration getConfiguration() {
        return configuration;
    }
}
