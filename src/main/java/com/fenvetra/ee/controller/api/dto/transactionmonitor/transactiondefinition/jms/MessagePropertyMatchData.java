package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessagePropertyMatchData {

    private String matchType;
    private String name;
    private String type;
    private StringMatch value;

    public String getMatchType() {
        return matchType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public StringMatch getValue() {
        return value;
    }
}
