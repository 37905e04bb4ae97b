/*
 * Rejects for instrumentation every class whose name matches the held StringMatch, and gives
 * filters value equality so two filters built over equal matches count as the same matcher.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Objects;

/**
 * Keeps the classes whose own name matches out of an inheritance rule: the named base class has its own rule.
 */
public class NameMatchFilter extends MatcherBase {

    private final StringMatch excluded;

    public NameMatchFilter(StringMatch excluded) {
        this.excluded = excluded;
    }

    public boolean shouldInstrument(ClassDescriptor cls) {
        // Inverts the match, so a class is instrumented only when its name does not match.
        return !excluded.matchString(cls.getClassName());
    }

    /**
     * Equality and the hash code both rest on excluded alone, which keeps the two consistent.
     */
    public boolean equals(Object o) {
        return o instanceof NameMatchFilter && Objects.equals(excluded, ((NameMatchFilter) o).excluded);
    }

    public int hashCode() {
        return Objects.hashCode(excluded);
    }
}
