/*
 * Passes the rule option's name, flag and naming pairs straight through, and keeps the exit call's
 * value unchanged as its part of the identity.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/**
 * An identity property of the backend, the one that names it or a further one: its value, when present, is part of
 * the identity.
 */
public class PrimaryIdentityRule implements ExitCallProperty {

    private final BackendIdentityOption option;

    public PrimaryIdentityRule(BackendIdentityOption option) {
        this.option = option;
    }

    public String getName() {
        return option.getName();
    }

    public String resolve(String value) {
        // Null and empty values both yield null, so they add nothing to the identity; any other
        // value is returned as is.
        return value == null || value.isEmpty() ? null : value;
    }

    public String getSeparator() {
        // An empty separator, so the extracted parts are joined with nothing between them.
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
