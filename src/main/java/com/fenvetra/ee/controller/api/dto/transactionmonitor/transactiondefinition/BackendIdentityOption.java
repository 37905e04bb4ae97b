package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class BackendIdentityOption {

    private String name;
    private NameValuePair[] namingActions;
    private NameValuePair[] namingOptions;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public NameValuePair[] getNamingActions() {
        return namingActions;
    }

    public NameValuePair[] getNamingOptions() {
        return namingOptions;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
