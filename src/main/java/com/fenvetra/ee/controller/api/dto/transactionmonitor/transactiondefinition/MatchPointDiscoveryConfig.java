/*
 * Configures discovery of match points: whether it is enabled, how discovered transactions are
 * named, and which rules exclude them. Naming comes in two forms, an Object scheme with its
 * properties and a separate DiscoveryNamingConfig, and nothing here keeps them in step.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import java.util.List;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class MatchPointDiscoveryConfig {

    /**
     * Typed Object, so callers must check its runtime type before using it.
     */
    private Object namingScheme;
    private NameValuePair[] namingSchemeProperties;
    private boolean enabled;

    /**
     * Defaults to an empty array so getExcludes is non-null after the no-arg constructor; the
     * other constructor and setExcludes store whatever they receive, including null.
     */
    private ExcludeRule[] excludes = new ExcludeRule[0];

    /**
     * Leaves discovery disabled, with only excludes initialized.
     */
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

    public void setNamingScheme(Object namingScheme) {
        this.namingScheme = namingScheme;
    }

    public NameValuePair[] getNamingSchemeProperties() {
        return namingSchemeProperties;
    }

    private DiscoveryNamingConfig namingConfig;
    private List<String> discoveryResolution;

    public boolean isEnabled() {
        return enabled;
    }

    public DiscoveryNamingConfig getNamingConfig() {
        return namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    public void setNamingSchemeProperties(NameValuePair[] namingSchemeProperties) {
        this.namingSchemeProperties = namingSchemeProperties;
    }

    /** @param discoveryResolution the levels of detail discovered transactions are named at */
    public void setDiscoveryResolution(List<String> discoveryResolution) {
        this.discoveryResolution = discoveryResolution;
    }

    public ExcludeRule[] getExcludes() {
        return excludes;
    }
}
