/*
 * Groups two arrays of conditions: activity matches and method-data matches. Both are null until
 * filled, and the getters return the arrays themselves rather than copies.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;

public class CustomActivityDefinition {

    private ActivityMatchCondition[] activities;
    private MethodInvocationDataMatchCondition[] conditions;

    public ActivityMatchCondition[] getActivities() {
        return activities;
    }

    public MethodInvocationDataMatchCondition[] getConditions() {
        return conditions;
    }
}
