/*
 * Pairs a naming scheme type with its properties; both fields can be set through the constructor
 * or through setters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class DiscoveryNamingConfig {

    private String namingSchemeType;
    private NameValuePair[] properties;

    /**
     * Leaves both fields null.
     */
    public DiscoveryNamingConfig() {
    }

    public DiscoveryNamingConfig(String namingSchemeType, NameValuePair[] properties) {
        this.namingSchemeType = namingSchemeType;
        // Stores the array itself, so later changes by the caller show through getProperties.
        this.properties = properties;
    }

    public String getNamingSchemeType() {
        return namingSchemeType;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setNamingSchemeType(String namingSchemeType) {
        this.namingSchemeType = namingSchemeType;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }
}
