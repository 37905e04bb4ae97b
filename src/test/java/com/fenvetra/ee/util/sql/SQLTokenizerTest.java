/*
 * Checks how SQLTokenizer normalizes SQL: literals are masked with "?", comments and runs of
 * whitespace are dropped, and names, quoted identifiers and named parameters are kept. It also
 * checks how the leading keyword sets the statement type, and that reset reuses a tokenizer for
 * the next statement.
 */
package com.fenvetra.ee.util.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SQLTokenizerTest {

    @Test
    void literalsAreMaskedAndNamesKept() {
        SQLTokenizer tokenizer = new SQLTokenizer(
                "SELECT name, 'x' FROM  users\n WHERE id = 42 AND city = 'O''Hara' AND score > -1.5e3 AND t1.col_2 = :p");
        assertEquals("SELECT name, ? FROM users WHERE id = ? AND city = ? AND score > -? AND t1.col_2 = :p",
                tokenizer.getNormalizedSql());
        assertEquals(SQLTokenizer.StatementType.SELECT, tokenizer.getStatementType());
    }

    @Test
    void commentsGoQuotedIdentifiersStayHexIsMasked() {
        // Both the block comment and the line comment are removed, including the quoted text
        // inside the line comment. 0xFF is masked, and the backslash-escaped quote stays inside
        // its literal.
        SQLTokenizer tokenizer = new SQLTokenizer(
                "/* secret 7 */ UPDATE \"Order Items\" SET flag = 0xFF -- by 'admin'\n WHERE note = 'a\\'b'");
        assertEquals("UPDATE \"Order Items\" SET flag = ? WHERE note = ?", tokenizer.getNormalizedSql());
        assertEquals(SQLTokenizer.StatementType.UPDATE, tokenizer.getStatementType());
    }

    @Test
    void resetTakesTheNextStatementAndItsType() {
        SQLTokenizer tokenizer = new SQLTokenizer("insert into t values (1, 'a')");
        // Keywords keep their case in the output, and the lowercase "insert" is still typed
        // INSERT.
        assertEquals("insert into t values (?, ?)", tokenizer.getNormalizedSql());
        assertEquals(SQLTokenizer.StatementType.INSERT, tokenizer.getStatementType());
        // reset replaces both the text and the type. The JDBC escape braces are kept, and "call"
        // gives CALL.
        tokenizer.reset("{call proc(3)}");
        assertEquals("{call proc(?)}", tokenizer.getNormalizedSql());
        assertEquals(SQLTokenizer.StatementType.CALL, tokenizer.getStatementType());
        tokenizer.reset("drop table t");
        assertEquals(SQLTokenizer.StatementType.DDL, tokenizer.getStatementType());
        // A leading word with no known type gives OTHER.
        tokenizer.reset("vacuum");
        assertEquals(SQLTokenizer.StatementType.OTHER, tokenizer.getStatementType());
    }
}
