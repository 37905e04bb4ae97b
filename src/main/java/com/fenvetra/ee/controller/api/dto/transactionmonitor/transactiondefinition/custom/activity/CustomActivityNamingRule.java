/*
 * Holds a payload pointer gatherer and four StringMatch arrays that include or exclude names and
 * packages. Only the gatherer has a setter; the arrays can only be read.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class CustomActivityNamingRule {

    private MethodInvocationDataGathererConfig payloadPointerConfig;
    /**
     * All four arrays are returned as held, so a reader can tell null from empty. Writing into a
     * returned array changes this rule.
     */
    private StringMatch[] excludeNames;
    private StringMatch[] excludePackagesConfig;
    private StringMatch[] includeNames;
    private StringMatch[] includePackagesConfig;

    public StringMatch[] getExcludeNames() {
        return excludeNames;
    }

    public StringMatch[] getExcludePackagesConfig() {
        return excludePackagesConfig;
    }

    public StringMatch[] getIncludeNames() {
        return includeNames;
    }

    public StringMatch[] getIncludePackagesConfig() {
        return includePackagesConfig;
    }

    public MethodInvocationDataGathererConfig getPayloadPointerConfig() {
        return payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig) {
        this.payloadPointerConfig = payloadPointerConfig;
    }
}
