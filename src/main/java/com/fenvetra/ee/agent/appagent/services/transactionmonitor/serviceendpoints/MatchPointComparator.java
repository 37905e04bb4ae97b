/*
 * A comparator that sorts match point definitions by name, with null names after all named ones.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Comparator;

/**
 * Orders service endpoint match points by name (unnamed ones last), so that where several match a request the same
 * one is chosen whatever order the controller sent them in.
 */
public class MatchPointComparator implements Comparator<CustomMatchPointDefinition> {

    /**
     * Names are compared with case-sensitive String.compareTo, so "B" sorts before "a". The pair
     * (null, "x") returns 1, putting the unnamed one last, and two null names compare equal.
     */
    public int compare(CustomMatchPointDefinition a, CustomMatchPointDefinition b) {
        String left = a.getName();
        String right = b.getName();
        if (left == null) {
            return right == null ? 0 : 1;
        }
        return right == null ? -1 : left.compareTo(right);
    }
}
