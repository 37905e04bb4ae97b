/*
 * Names one identity property of a backend, with naming actions and naming options given as
 * name-value pairs.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class BackendIdentityOption {

    private String name;
    private NameValuePair[] namingActions;
    private NameValuePair[] namingOptions;
    private boolean enabled;

    /**
     * Leaves enabled false and both arrays null.
     */
    public BackendIdentityOption() {
    }

    /** An enabled option naming one identity property of a backend, with no naming options of its own. */
    public BackendIdentityOption(String name) {
        this.name = name;
        this.enabled = true;
        // An empty array rather than null lets callers loop over the options directly;
        // namingActions still stays null.
        this.namingOptions = new NameValuePair[0];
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
