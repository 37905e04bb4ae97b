/*
 * Normalizes an SQL string once and caches the result. mask() walks the text one character at a
 * time: it replaces string and number literals with '?', keeps quoted identifiers and words, turns
 * comments and white-space runs into single spaces, and trims the end. getStatementType reads the
 * first word of that normalized text, and reset clears both caches so one instance can be reused.
 */
package com.fenvetra.ee.util.sql;

/**
 * Masks the literal values of an SQL statement (strings and numbers become '?'), drops its comments, collapses its
 * white space, and tells what kind of statement it is. The masked text names the statement in metrics and
 * snapshots without the data it carries.
 */
public class SQLTokenizer {

    /** The kind of an SQL statement, from its first keyword. */
    public enum StatementType {
        SELECT, INSERT, UPDATE, DELETE, CALL, DDL, OTHER
    }

    private String sql;
    private String normalized;
    private StatementType type;

    public SQLTokenizer(String sql) {
        reset(sql);
    }

    /** Starts over on another statement. */
    public void reset(String sql) {
        // Null becomes the empty string, which normalizes to "" and gets the type OTHER.
        this.sql = sql == null ? "" : sql;
        this.normalized = null;
        this.type = null;
    }

    public String getNormalizedSql() {
        if (normalized == null) {
            // Computed on the first call and kept until reset.
            normalized = mask(sql);
        }
        return normalized;
    }

    public StatementType getStatementType() {
        if (type == null) {
            type = typeOf(firstKeyword(getNormalizedSql()));
        }
        return type;
    }

    /**
     * Example: SELECT a1 FROM t WHERE x = 'It''s' AND y = 1.5e3 -- note becomes SELECT a1 FROM t
     * WHERE x = ? AND y = ?; a1 stays because a digit inside a word is part of the word.
     */
    private static String mask(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'') {
                i = skipQuoted(sql, i, '\'');
                out.append('?');
            } else if (c == '"' || c == '`') {
                int end = skipQuoted(sql, i, c);
                out.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                appendSpace(out);
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                // An unclosed block comment drops the rest of the text.
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
                appendSpace(out);
            } else if (Character.isWhitespace(c)) {
                // appendSpace turns a run of white space into one space and adds no space at the
                // start.
                appendSpace(out);
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                i = skipNumber(sql, i);
                out.append('?');
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '@' || c == '#' || c == ':') {
                int start = i;
                i++;
                while (i < n && isWordChar(sql.charAt(i))) {
                    i++;
                }
                out.append(sql, start, i);
            } else {
                out.append(c);
                i++;
            }
        }
        int end = out.length();
        // Removes the single space that trailing white space or a trailing comment left behind.
        while (end > 0 && out.charAt(end - 1) == ' ') {
            end--;
        }
        return out.substring(0, end);
    }

    /** The index after the quoted text that starts at i; a doubled quote stands for one. */
    private static int skipQuoted(String sql, int i, char quote) {
        int n = sql.length();
        i++;
        while (i < n) {
            char c = sql.charAt(i);
            // Backslash escapes apply only inside single-quoted strings: \' skips two characters
            // without ending the string.
            if (c == '\\' && quote == '\'' && i + 1 < n) {
                i += 2;
            } else if (c == quote) {
                if (i + 1 < n && sql.charAt(i + 1) == quote) {
                    i += 2;
                } else {
                    return i + 1;
                }
            } else {
                i++;
            }
        }
        // An unterminated quote runs to the end of the text.
        return n;
    }

    /** The index after the number that starts at i: digits, hex, a decimal point and an exponent. */
    private static int skipNumber(String sql, int i) {
        int n = sql.length();
        // Hex: "0x1F" is taken as one number.
        if (sql.charAt(i) == '0' && i + 1 < n && (sql.charAt(i + 1) == 'x' || sql.charAt(i + 1) == 'X')) {
            i += 2;
            while (i < n && Character.digit(sql.charAt(i), 16) >= 0) {
                i++;
            }
            return i;
        }
        // Dots are taken freely, so "1.2.3" is one number.
        while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
            i++;
        }
        // An exponent is taken only when a digit follows: in "2e" only "2" is the number, and "e"
        // then becomes a word, giving "?e".
        if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (sql.charAt(j) == '+' || sql.charAt(j) == '-')) {
                j++;
            }
            if (j < n && Character.isDigit(sql.charAt(j))) {
                i = j;
                while (i < n && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
            }
        }
        return i;
    }

    private static boolean isWordChar(char c) {
        // Dots join words, so schema.table stays one word.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.';
    }

    private static void appendSpace(StringBuilder out) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
            out.append(' ');
        }
    }

    private static String firstKeyword(String sql) {
        int i = 0;
        int n = sql.length();
        // Skips leading punctuation, so "{call p(?)}" yields CALL and "(select ...)" yields
        // SELECT.
        while (i < n && !Character.isLetter(sql.charAt(i))) {
            i++;
        }
        int start = i;
        while (i < n && Character.isLetter(sql.charAt(i))) {
            i++;
        }
        return sql.substring(start, i).toUpperCase();
    }

    private static StatementType typeOf(String keyword) {
        // Only the first keyword decides: a statement that starts with WITH counts as SELECT
        // whatever follows.
        if (keyword.equals("SELECT") || keyword.equals("WITH")) {
            return StatementType.SELECT;
        }
        if (keyword.equals("INSERT") || keyword.equals("MERGE") || keyword.equals("REPLACE")) {
            return StatementType.INSERT;
        }
        if (keyword.equals("UPDATE")) {
            return StatementType.UPDATE;
        }
        if (keyword.equals("DELETE")) {
            return StatementType.DELETE;
        }
        if (keyword.equals("CALL") || keyword.equals("EXEC") || keyword.equals("EXECUTE")) {
            return StatementType.CALL;
        }
        if (keyword.equals("CREATE") || keyword.equals("ALTER") || keyword.equals("DROP")
                || keyword.equals("TRUNCATE") || keyword.equals("RENAME")) {
            return StatementType.DDL;
        }
        // Empty text and any other keyword, such as GRANT, give OTHER.
        return StatementType.OTHER;
    }
}
