/*
 * Lookup table from a tokenizer StatementType ordinal to a small case number; any type not set in
 * the static block keeps the array default of 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.sql.SQLTokenizer;

/**
 * Case numbers of {@link SqlStatementParser#createStatementInfo}'s switch for each statement type of the tokenizer:
 * 1 select, 2 other (delete), 3 insert, 4 update, 5 call, 6 DDL; 0 (default) unknown.
 */
final class StatementTypeMap {
    /**
     * Sized from the enum's value count, so a new constant needs no change here and maps to 0;
     * e.g. INDEX[INSERT.ordinal()] is 3.
     */
    static final int[] INDEX = new int[SQLTokenizer.StatementType.values().length];

    static {
        INDEX[SQLTokenizer.StatementType.SELECT.ordinal()] = 1;
        INDEX[SQLTokenizer.StatementType.DELETE.ordinal()] = 2;
        INDEX[SQLTokenizer.StatementType.INSERT.ordinal()] = 3;
        INDEX[SQLTokenizer.StatementType.UPDATE.ordinal()] = 4;
        INDEX[SQLTokenizer.StatementType.CALL.ordinal()] = 5;
        INDEX[SQLTokenizer.StatementType.DDL.ordinal()] = 6;
    }

    private StatementTypeMap() {
    }
}
