/*
 * Maps a controller StringMatch onto the protobuf condition. The match type is carried over by its
 * enum constant name, the inverse flag becomes isNot, and which match strings are added depends on
 * the type.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Arrays;

/**
 * The controller's string match as the condition a language agent evaluates.
 */
final class StringMatchConverter {
    private StringMatchConverter() {
    }

    static Common.StringMatchCondition convert(StringMatch match) {
        // valueOf throws IllegalArgumentException when the protobuf enum has no constant with the
        // same name as the controller's match type.
        Common.StringMatchCondition.Builder condition = Common.StringMatchCondition.newBuilder()
                .setType(Common.StringMatchCondition.Type.valueOf(match.getMatchType().name()))
                .setIsNot(match.isInverse());
        switch (match.getMatchType()) {
            case INLIST:
                condition.addAllMatchStrings(Arrays.asList(match.getInList()));
                break;
            default:
                // A null pattern leaves the condition with no match strings at all, rather than
                // adding an empty one.
                if (match.getMatchPattern() != null) {
                    condition.addMatchStrings(match.getMatchPattern());
                }
                break;
        }
        return condition.build();
    }
}
