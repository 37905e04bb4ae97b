/*
 * Immutable name-value pair; both fields are set once in the constructor, and either may be null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** A named value attached to a transaction's snapshot. */
public final class ExtraField {

    private final String name;
    private final String value;

    public ExtraField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
