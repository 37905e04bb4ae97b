package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/** A further identity property of the backend: its value is part of the identity when present. */
public class SecondaryIdentityRule implements ExitCallProperty {

    private final BackendIdentityOption option;

    public SecondaryIdentityRule(BackendIdentityOption option) {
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
