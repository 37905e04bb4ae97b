/*
 * Immutable interceptor handle that carries one configuration id, possibly null, from an
 * instance-count binding to whoever reads it back through getConfigId.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;

/**
 * The handle of an instance-count binding: the id of the custom cache configuration naming the counted class,
 * or null.
 */
public class InstanceCountThreshold implements InterceptorHandle {

    private final Long configId;

    public InstanceCountThreshold(Long configId) {
        this.configId = configId;
    }

    public Long getConfigId() {
        return configId;
    }
}
