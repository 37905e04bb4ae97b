/*
 * Carries custom exit-point definitions and backend configurations with a timestamp. The class
 * only reads them out: nothing in it assigns the fields.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import java.util.Collection;

public class CustomExitPointDefinitons {

    private Collection backendConfigs;
    private Collection<CustomExitPointDefinition> definitions;
    private long timestamp;

    public Collection getBackendConfigs() {
        return backendConfigs;
    }

    public Collection<CustomExitPointDefinition> getDefinitions() {
        return definitions;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
