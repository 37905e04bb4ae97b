/*
 * Collects the outcome of one selection pass: MatchPointSelector creates it on the first match and
 * adds each further matching point, as a definition when the point keeps its own name, or as a
 * rendered name when its rule splits the transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The custom match points a request matched, and the transaction names rendered by split rules of matched points.
 */
public class MatchPointResult {

    /**
     * Null only in the shared NO_MATCH instance, so addDefinition must never be called on it.
     */
    private final Set<CustomMatchPointDefinition> matchedDefinitions;
    /**
     * Keeps insertion order and drops duplicates, so the same name rendered by two points appears
     * once.
     */
    private final Set<String> renderedNames = new LinkedHashSet<String>();
    private CustomMatchPointDefinition definition;

    public MatchPointResult(Set<CustomMatchPointDefinition> matchedDefinitions) {
        this.matchedDefinitions = matchedDefinitions;
    }

    public void addDefinition(CustomMatchPointDefinition definition) {
        matchedDefinitions.add(definition);
        // The last point added wins, whichever way it was added.
        this.definition = definition;
    }

    /** The point whose split rule rendered a name. */
    void setDefinition(CustomMatchPointDefinition definition) {
        this.definition = definition;
    }

    public void addRenderedNames(Set<String> names) {
        renderedNames.addAll(names);
    }

    /** The matched points named by their own transaction name; null when no point matched. */
    public Set<CustomMatchPointDefinition> getMatchedDefinitions() {
        return matchedDefinitions;
    }

    /** The last matched point, named by its own name or by its split rule. */
    public CustomMatchPointDefinition getDefinition() {
        return definition;
    }

    public Set<String> getRenderedNames() {
        return renderedNames;
    }

    @Override
    public String toString() {
        return "MatchPointResult" + matchedDefinitions + renderedNames;
    }
}
