package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/** The identity property that names the backend: its value is the identity. */
public class PrimaryIdentityRule implements ExitCallProperty {

    private final BackendIdentityOption option;

    public PrimaryIdentityRule(BackendIdentityOption option) {
        this.option = option;
    }

    public String getName() {
        return option.getName();
    }

    public String resolve(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public String getSeparator() {
        return "";
    }

    public boolean isEnabled() {
        return option.isEnabled();
    }

    public NameValuePair[] getNamingActions() {
        return option.getNamingActions();
    }

    public NameValuePair[] getNamingOptions() {
        return option.getNamingOptions();
    }
}
