/*
 * An immutable pair of a numeric type id and an entry-type name. Only the id is exposed, and
 * toString joins the two, for example JMS#3.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The exit call a custom demarcation definition stands for: its type id and the name of its entry. */
public class ExitCallDetail {

    private final int typeId;
    private final String entryType;

    public ExitCallDetail(int typeId, String entryType) {
        this.typeId = typeId;
        this.entryType = entryType;
    }

    public int getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        return entryType + '#' + typeId;
    }
}
