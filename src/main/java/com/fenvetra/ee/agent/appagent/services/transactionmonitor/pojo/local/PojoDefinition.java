/*
 * Wraps the collection of predefined match point definitions for one framework.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Collection;

/** A framework's predefined POJO entry points: custom match points the agent adds to the configured ones. */
public class PojoDefinition {

    private final Collection<CustomMatchPointDefinition> matchPointDefinitions;

    public PojoDefinition(Collection<CustomMatchPointDefinition> matchPointDefinitions) {
        // The collection is kept as given and not copied, so later changes to it show through the
        // getter, and null stays null.
        this.matchPointDefinitions = matchPointDefinitions;
    }

    public Collection<CustomMatchPointDefinition> getMatchPointDefinitions() {
        return matchPointDefinitions;
    }
}
