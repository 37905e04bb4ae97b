/*
 * Describes one custom cache to watch: the POJOObjectConfiguration that locates the cache object,
 * the POJO methods that read from it and write to it, an id and an enabled flag. Both method
 * arrays are null when unset, and enabled defaults to false.
 */
package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class CustomCacheConfiguration {

    private POJOObjectConfiguration cacheObject;
    private POJOMethodDefinition[] getFromCacheMethods;
    private long id;
    private POJOMethodDefinition[] setToCacheMethods;
    private boolean enabled;

    public POJOObjectConfiguration getCacheObject() {
        return cacheObject;
    }

    public POJOMethodDefinition[] getGetFromCacheMethods() {
        return getFromCacheMethods;
    }

    public long getId() {
        return id;
    }

    public POJOMethodDefinition[] getSetToCacheMethods() {
        return setToCacheMethods;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
