/*
 * Checks how ErrorMatchers pairs each class pattern with a message rule. A null pattern puts its
 * rule in a group that applies to every throwable, and the two arrays must have the same length.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ErrorMatchersTest {

    @Test
    void messageRuleWithoutClassAppliesToEveryThrowable() {
        // One null class pattern paired with a CONTAINS "timed out" message rule.
        ErrorMatchers matchers = new ErrorMatchers(new String[]{null},
                new StringMatch[]{new StringMatch(StringMatchType.CONTAINS, "timed out")});
        assertTrue(matchers.getAnyMatch());
        ErrorMatchGroup group = matchers.groups.get("");
        assertTrue(group.hasMatchers);
        assertTrue(group.matches(new IllegalStateException("read timed out")));
        assertFalse(group.matches(new IllegalStateException("refused")));
        // A throwable with no message does not satisfy the CONTAINS rule.
        assertFalse(group.matches(new IllegalStateException()));
    }

    @Test
    void patternsAndMessageRulesMustPair() {
        // Two patterns but only one message rule, so the constructor rejects the length mismatch.
        assertThrows(IllegalArgumentException.class, () -> new ErrorMatchers(new String[]{"a", "b"},
                new StringMatch[]{new StringMatch(StringMatchType.EQUALS, "x")}));
    }
}
