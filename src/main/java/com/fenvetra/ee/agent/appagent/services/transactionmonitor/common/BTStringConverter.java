/*
 * One static method maps each conversion type to a string taken from the transaction, from its
 * match definition or from the monitor service.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;

/**
 * The fields of a business transaction as a correlation header carries them.
 */
public final class BTStringConverter {

    public enum ConversionType {
        ID, NAME, COMPONENT, TYPE, MATCH_CRITERIA_TYPE, MATCH_CRITERIA_VALUE
    }

    private BTStringConverter() {
    }

    /** The field of the transaction; null where it has none (the header then leaves the field out). */
    public static String convert(BusinessTransaction2 bt, ConversionType type) {
        // A null type throws NullPointerException from the switch itself.
        switch (type) {
            case ID:
                return String.valueOf(bt.getId());
            case NAME:
                return bt.getName();
            case COMPONENT:
                // Ignores the transaction: every transaction yields the same component id string.
                return TransactionMonitorService3.getComponentIdString();
            case TYPE:
                return bt.getEntryPointType() != null ? bt.getEntryPointType().name() : null;
            case MATCH_CRITERIA_TYPE:
                MatchCriteria definition = bt.getDefinition();
                // Both the definition and its rule must be present; the result is the simple class
                // name of the rule object.
                return definition != null && definition.getMatchRule() != null
                        ? definition.getMatchRule().getClass().getSimpleName() : null;
            default:
                // Among the listed constants only MATCH_CRITERIA_VALUE arrives here, and it yields
                // the transaction's key.
                return bt.getKey();
        }
    }
}
