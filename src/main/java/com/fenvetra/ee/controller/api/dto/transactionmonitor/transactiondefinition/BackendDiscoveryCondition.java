/*
 * Pairs an identity name with a StringMatch; both fields have only getters, so neither can change
 * here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class BackendDiscoveryCondition {

    private String identityName;
    private StringMatch match;

    public String getIdentityName() {
        return identityName;
    }

    public StringMatch getMatch() {
        return match;
    }
}
