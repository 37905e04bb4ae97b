/*
 * Configurations keyed by id; each map key is sent as text and parsed back to Long.
 */
package com.fenvetra.ee.rest.controller.request;

import java.util.Map;

public class BTConfigurations {

    private Map<Long, BTConfiguration> configurations;
    private long timestamp;

    public Map<Long, BTConfiguration> getConfigurations() {
        return configurations;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
