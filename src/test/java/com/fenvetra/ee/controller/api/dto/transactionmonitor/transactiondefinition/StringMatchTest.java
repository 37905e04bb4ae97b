/*
 * Checks how StringMatch compares a candidate with its pattern for each StringMatchType, including
 * list membership, ALWAYS_MATCH and the inverse flag.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringMatchTest {

    @Test
    void eachMatchTypeComparesItsOwnWay() {
        assertTrue(new StringMatch(StringMatchType.EQUALS, "com.a.B").matchString("com.a.B"));
        // EQUALS needs the whole string: one extra trailing character fails.
        assertFalse(new StringMatch(StringMatchType.EQUALS, "com.a.B").matchString("com.a.Bc"));
        assertTrue(new StringMatch(StringMatchType.STARTSWITH, "com.a").matchString("com.a.B"));
        // The pattern appears only later in the candidate, and STARTSWITH anchors at index 0.
        assertFalse(new StringMatch(StringMatchType.STARTSWITH, "a.B").matchString("com.a.B"));
        assertTrue(new StringMatch(StringMatchType.ENDSWITH, "a.B").matchString("com.a.B"));
        assertFalse(new StringMatch(StringMatchType.ENDSWITH, "com").matchString("com.a.B"));
        assertTrue(new StringMatch(StringMatchType.CONTAINS, ".a.").matchString("com.a.B"));
        assertFalse(new StringMatch(StringMatchType.CONTAINS, "x").matchString("com.a.B"));
        // A lowercase type name is accepted, and list items are trimmed around the commas, so "
        // put " matches "put".
        assertTrue(new StringMatch("inlist", "get, put ,post").matchString("put"));
        // INLIST compares whole items only, so the prefix "pu" is no member.
        assertFalse(new StringMatch(StringMatchType.INLIST, "get,put").matchString("pu"));
        // Even ALWAYS_MATCH answers false for a null candidate.
        assertFalse(StringMatch.ALWAYS_MATCH.matchString(null));
        assertTrue(StringMatch.ALWAYS_MATCH.matchString("anything"));
    }

    @Test
    void inverseNegatesTheMatch() {
        // A match can also be built empty and filled by setters, with the type given by name.
        StringMatch match = new StringMatch();
        match.setExtendedMatchType("STARTSWITH");
        match.setMatchPattern("java.");
        // Inverse flips the result: "java.lang.String" starts with "java.", so the match is false,
        // and any other package is true.
        match.setInverse(true);
        assertFalse(match.matchString("java.lang.String"));
        assertTrue(match.matchString("com.a.B"));
    }
}
