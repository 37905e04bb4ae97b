package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class BackendIdentityOption {

    private String name;
    private NameValuePair[] namingActions;
    private NameValuePair[] namingOptions;
    private boolean enabled;

    public BackendIdentityOption() {
    }

    /** An enabled option naming one identity property of a backend. */
    public BackendIdentityOption(String name) {
        this.name = name;
        this.enabled = true;
    }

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
