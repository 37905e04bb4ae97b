/*
 * Pairs a data gatherer configuration with a match type and a match value. Both are plain strings
 * rather than a StringMatch, so no name parsing or validation happens here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class ActivityMatchCondition {

    private MethodInvocationDataGathererConfig gathererConfig;
    private String matchType;
    private String matchValue;

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return gathererConfig;
    }

    public String getMatchType() {
        return matchType;
    }

    public String getMatchValue() {
        return matchValue;
    }
}
