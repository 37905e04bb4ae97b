/*
 * Holds a ParameterMatchType with separate StringMatch tests for a name and a value.
 * ServletMatchRule uses this one type for both its headers and its parameters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class HTTPParameterMatchData {

    private ParameterMatchType matchType;
    private StringMatch name;
    private StringMatch value;

    public ParameterMatchType getMatchType() {
        return matchType;
    }

    public StringMatch getName() {
        return name;
    }

    public StringMatch getValue() {
        return value;
    }
}
