package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class MatchPointDiscoveryConfig {

    private Object namingScheme;
    private NameValuePair[] namingSchemeProperties;
    private boolean enabled;

    private ExcludeRule[] excludes;

    public MatchPointDiscoveryConfig() {
    }

    /**
     * @param namingScheme the naming scheme that names discovered transactions
     */
    public MatchPointDiscoveryConfig(boolean enabled, Object namingScheme, ExcludeRule[] excludes) {
        this.enabled = enabled;
        this.namingScheme = namingScheme;
        this.excludes = excludes;
    }

    public void setExcludes(ExcludeRule[] excludes) {
        this.excludes = excludes;
    }

    public Object getNamingScheme() {
        return namingScheme;
    }

    public NameValuePair[] getNamingSchemeProperties() {
        return namingSchemeProperties;
    }
}
