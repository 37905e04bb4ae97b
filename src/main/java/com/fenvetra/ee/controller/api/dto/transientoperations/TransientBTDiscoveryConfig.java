package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.util.Map;

public class TransientBTDiscoveryConfig {

    private Map configMap;

    public Map getConfigMap() {
        return configMap;
    }
}
