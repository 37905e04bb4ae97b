/*
 * Base for scanning JDBC URLs: it holds the input and a cursor made of pos and tokenLength, and
 * tests characters relative to that cursor. Subclasses define nextToken, which the advancing
 * helpers call; charAt returns 0 for any index out of range instead of throwing.
 */
package com.fenvetra.ee.util.sql;

/**
 * Walks a JDBC URL token by token. The current token starts at {@code pos} and is {@code tokenLength}
 * characters long; the subclass decides where tokens end ({@link #nextToken()}).
 */
public abstract class JDBCURLTokenizer {

    public enum DBType {
        ORACLE, SQLSERVER, SYBASE, ODBC_BRIDGE, MYSQL, POSTGRES, DB2, OTHER
    }

    protected static final char[] whitespaceChars = {' ', '\t', '\r', '\n'};

    protected final String input;
    protected final int inputLength;
    /**
     * pos is where the current token starts; tokenLength stays 0 until a subclass's nextToken sets
     * it.
     */
    protected int pos = 0;
    protected int tokenLength = 0;

    public JDBCURLTokenizer(String url) {
        this.input = url;
        this.inputLength = url.length();
    }

    /**
     * Moves to the next token; false when the input is used up.
     */
    public abstract boolean nextToken();

    /**
     * Returns to the start with no token, so the same URL can be scanned again.
     */
    public void reset() {
        pos = 0;
        tokenLength = 0;
    }

    public boolean isAtEnd() {
        // True once the current token reaches the end: with input length 10, pos 7 and tokenLength
        // 3 it is true.
        return pos + tokenLength >= inputLength;
    }

    /**
     * The character at the given offset from the current position, or 0 past the end.
     */
    public char charAt(int offset) {
        int i = pos + offset;
        // The 0 char stands for out of range, so callers can look ahead without bounds checks; 0
        // is neither a digit nor a name character.
        return i >= 0 && i < inputLength ? input.charAt(i) : 0;
    }

    public boolean isDigit() {
        return isDigitAt(0);
    }

    public boolean isDigitAt(int offset) {
        char c = charAt(offset);
        return c >= '0' && c <= '9';
    }

    /**
     * The run of digits that starts at the given offset from the current position.
     */
    public String digitsAt(int offset) {
        // end counts from offset: with input "db:5432/x" and pos at '5', digitsAt(0) is "5432",
        // and a position with no digit gives "".
        int end = offset;
        while (isDigitAt(end)) {
            ++end;
        }
        return input.substring(pos + offset, pos + end);
    }

    /**
     * Whether the current character opens or closes a quoted value; reading past the end fails.
     */
    public boolean isQuote() {
        char c = input.charAt(pos);
        return c == '\'' || c == '"';
    }

    /**
     * Whether the character at the given offset can be part of a host or database name.
     */
    public boolean isNameCharAt(int offset) {
        char c = charAt(offset);
        return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
    }

    public boolean isCurrentCharIn(char[] chars) {
        if (pos >= inputLength) {
            return false;
        }
        char c = input.charAt(pos);
        for (char candidate : chars) {
            if (c == candidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the input at the current position starts with the given characters, ignoring case.
     */
    public boolean lookingAt(char[] chars) {
        // regionMatches returns false when the region runs past the input, so a short tail never
        // matches.
        return input.regionMatches(true, pos, new String(chars), 0, chars.length);
    }

    public boolean tokenIsChar(char c) {
        // Requires length exactly 1, so a longer token that starts with c does not count.
        return tokenLength == 1 && charAt(0) == c;
    }

    public boolean nextTokenIsChar(char c) {
        // The cursor moves even when the test fails.
        return nextToken() && tokenIsChar(c);
    }

    /**
     * Moves to the next token and tells whether it is exactly the given characters, ignoring case.
     */
    public boolean nextTokenMatches(char[] chars) {
        // Checking the length first keeps "SID" from matching a longer token such as "SIDX".
        return nextToken() && tokenLength == chars.length && lookingAt(chars);
    }

    public String tokenText() {
        // Clamped to the end of the input in case the token length reaches past it.
        return input.substring(pos, Math.min(pos + tokenLength, inputLength));
    }

    public int tokenAsInt() {
        // Throws NumberFormatException for a token that is not a plain int.
        return Integer.parseInt(tokenText());
    }
}
