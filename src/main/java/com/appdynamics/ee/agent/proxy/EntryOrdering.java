/*
 * Orders by descending priority, then by ascending config id. Ties are broken deterministically,
 * so the same rules always sort the same way.
 */
package com.appdynamics.ee.agent.proxy;

import java.util.Comparator;

/**
 * The order in which a language agent tries the backend rules of one type: the highest priority first; rules of
 * equal priority by config id, so that no two rules are taken for one.
 */
final class EntryOrdering implements Comparator<RuleEntry> {
    private static final EntryOrdering INSTANCE = new EntryOrdering();

    static EntryOrdering instance() {
        return INSTANCE;
    }

    @Override
    public int compare(RuleEntry a, RuleEntry b) {
        // Comparing b before a reverses the order: priorities 5 and 3 put 5 first. At equal
        // priority, ids 7 and 4 put 4 first.
        int byPriority = Integer.compare(b.getRule().getPriority(), a.getRule().getPriority());
        return byPriority != 0 ? byPriority : Long.compare(a.getId(), b.getId());
    }
}
