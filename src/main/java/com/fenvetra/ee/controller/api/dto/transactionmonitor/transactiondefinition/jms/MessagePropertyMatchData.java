/*
 * One property test: a plain-string name, a JMSPropertyType, a PropertyMatchType and a value test.
 * The value test is a StringMatch whatever the property's type.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessagePropertyMatchData {

    private PropertyMatchType matchType;
    private String name;
    private JMSPropertyType type;
    private StringMatch value;

    public PropertyMatchType getMatchType() {
        return matchType;
    }

    public String getName() {
        return name;
    }

    public JMSPropertyType getType() {
        return type;
    }

    public StringMatch getValue() {
        return value;
    }
}
