/*
 * Implemented by match rules, including CustomMatchPointDefinition, which fixes enabled to true
 * and excluded to false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * A rule that matches the entry point of a business transaction.
 */
public interface IMatchPointRule {

    boolean isEnabled();

    boolean isExcluded();

    void setId(long id);
}
