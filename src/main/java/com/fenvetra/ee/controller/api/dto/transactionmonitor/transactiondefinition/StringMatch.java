/*
 * Holds one string test (a match type, a pattern and an inverse flag) and applies it in
 * matchString. The rule classes in this package hold instances of it for their class, method, URI,
 * header and message fields. Instances are mutable beans, filled by the constructors or the
 * setters. equals and hashCode both use all three fields, so an instance must not be changed while
 * it sits in a hashed set.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import java.util.Arrays;

/**
 * A string pattern with the way it is matched; INLIST patterns are comma separated lists of values.
 */
public class StringMatch {

    /** Matches every non-null value. */
    public static final StringMatch ALWAYS_MATCH = new StringMatch(StringMatchType.CONTAINS, "");

    private StringMatchType matchType;
    private String matchPattern;
    private boolean inverse;

    public StringMatch() {
    }

    public StringMatch(StringMatchType matchType, String matchPattern) {
        this.matchType = matchType;
        this.matchPattern = matchPattern;
    }

    /**
     * @param matchType the name of a {@link StringMatchType}
     */
    public StringMatch(String matchType, String matchPattern) {
        // The name is trimmed and upper-cased before lookup, so " contains " gives CONTAINS. An
        // unknown name throws IllegalArgumentException, and a null one throws
        // NullPointerException.
        this(StringMatchType.valueOf(matchType.trim().toUpperCase()), matchPattern);
    }

    public StringMatchType getMatchType() {
        return matchType;
    }

    /**
     * @param matchType the name of a {@link StringMatchType}
     */
    public void setExtendedMatchType(String matchType) {
        // Parses the name the same way as the String constructor. On a bad name the old match type
        // is kept, because the exception is thrown before the assignment.
        this.matchType = StringMatchType.valueOf(matchType.trim().toUpperCase());
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    /**
     * @return the values of an INLIST pattern, trimmed
     */
    public String[] getInList() {
        // A null pattern yields an empty array rather than null.
        if (matchPattern == null) {
            return new String[0];
        }
        // split drops trailing empty entries, so "a,b," gives two values, while "a,,b" keeps an
        // empty middle entry. Each call builds a new array.
        String[] values = matchPattern.split(",");
        for (int i = 0; i < values.length; i++) {
            // Only the pattern entries are trimmed, not the value compared later: with the pattern
            // "a, b", the value "b" matches but " b" does not.
            values[i] = values[i].trim();
        }
        return values;
    }

    /**
     * @return whether the value matches the pattern, negated when this match is inverse; a null value never matches
     */
    public boolean matchString(String value) {
        // Any missing part returns false before the inverse flag is applied, so even an inverse
        // match rejects a null value.
        if (value == null || matchType == null || matchPattern == null) {
            return false;
        }
        boolean matched;
        switch (matchType) {
            case EQUALS:
                matched = value.equals(matchPattern);
                break;
            case STARTSWITH:
                matched = value.startsWith(matchPattern);
                break;
            case ENDSWITH:
                matched = value.endsWith(matchPattern);
                break;
            case CONTAINS:
                matched = value.contains(matchPattern);
                break;
            case INLIST:
                matched = Arrays.asList(getInList()).contains(value);
                break;
            default:
                matched = false;
        }
        // Exclusive or: with inverse true a hit becomes false and a miss becomes true. For
        // example, NOT EQUALS "x" tested on "y" returns true.
        return inverse != matched;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringMatch)) {
            return false;
        }
        StringMatch other = (StringMatch) o;
        // instanceof lets an instance of a subclass compare equal. Patterns are compared in a
        // null-safe way.
        return matchType == other.matchType && inverse == other.inverse
                && (matchPattern == null ? other.matchPattern == null : matchPattern.equals(other.matchPattern));
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals uses. With a null type, a null pattern and
        // inverse true, the result is 31*(31*0+0)+1 = 1.
        return 31 * (31 * (matchType == null ? 0 : matchType.hashCode())
                + (matchPattern == null ? 0 : matchPattern.hashCode())) + (inverse ? 1 : 0);
    }

    @Override
    public String toString() {
        // Produces text such as "NOT INLIST a,b". A null type or pattern prints as null.
        return (inverse ? "NOT " : "") + matchType + " " + matchPattern;
    }

    public boolean isInverse() {
        return inverse;
    }
}
