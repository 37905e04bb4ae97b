/*
 * Lists the five comparisons that StringMatch.matchString switches on.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * How a {@link StringMatch} compares its pattern with a value.
 */
public enum StringMatchType {
    EQUALS, STARTSWITH, ENDSWITH, CONTAINS, INLIST
}
