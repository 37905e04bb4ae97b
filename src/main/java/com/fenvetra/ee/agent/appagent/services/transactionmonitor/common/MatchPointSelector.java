/*
 * Walks the points in list order and passes each through match, which skips disabled points or
 * rules, asks the matcher, and folds a hit into one result created on the first hit. The two
 * select forms differ only in their filter: points local to the agent, or a stop list of names.
 * When nothing matches, or the list or matcher is null, the shared NO_MATCH instance is returned,
 * so callers can compare against it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.javaspecific.Flag;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Selects the custom match points (business transaction or service endpoint definitions) that a request matches.
 * A point whose rule splits the transaction (the matcher is also a {@link MatchPointListener}) gives its rendered name
 * instead of its own.
 */
public final class MatchPointSelector {

    /** Nothing matched. */
    public static final MatchPointResult NO_MATCH = new MatchPointResult(null);

    private MatchPointSelector() {
    }

    /** The entry point's custom match points; only those local to this agent when {@code localOnly}. */
    public static MatchPointResult select(List<CustomMatchPointDefinition> points, TransactionContext2 context,
                                          MatchPointMatcher matcher, int markerIndex, TransactionMonitor monitor,
                                          boolean localOnly) {
        // Stays null until a point matches, so callers never receive a new empty result.
        MatchPointResult result = null;
        if (points == null || matcher == null) {
            return NO_MATCH;
        }
        for (CustomMatchPointDefinition point : points) {
            // With localOnly false, every point is considered.
            if (localOnly && !point.isLocalToAgent()) {
                continue;
            }
            result = match(result, point, context, matcher, null);
        }
        return result == null ? NO_MATCH : result;
    }

    /**
     * The points not named in {@code stopList} that match; the names of the matched points are added to
     * {@code matchedNames}.
     */
    public static MatchPointResult select(List<CustomMatchPointDefinition> points, TransactionContext2 context,
                                          MatchPointMatcher matcher, Set<String> stopList, Set<String> matchedNames,
                                          TransactionMonitor monitor) {
        MatchPointResult result = null;
        if (points == null || matcher == null) {
            return NO_MATCH;
        }
        for (CustomMatchPointDefinition point : points) {
            // Filtered by point name; a null stop list filters nothing out.
            if (stopList != null && stopList.contains(point.getName())) {
                continue;
            }
            // Later matching points add to the same result, so getDefinition ends on the last
            // match in list order.
            result = match(result, point, context, matcher, matchedNames);
        }
        return result == null ? NO_MATCH : result;
    }

    private static MatchPointResult match(MatchPointResult result, CustomMatchPointDefinition point,
                                          TransactionContext2 context, MatchPointMatcher matcher,
                                          Set<String> matchedNames) {
        if (point == null || !point.isEnabled()) {
            return result;
        }
        IMatchPointRule rule = point.getMatchPointRule();
        // A point with no rule or a disabled rule never matches, and the matcher is not asked.
        if (rule == null || !rule.isEnabled() || !matcher.matches(context, rule, point.getName(), false)) {
            return result;
        }
        MatchPointResult matched = result != null ? result
                : new MatchPointResult(new LinkedHashSet<CustomMatchPointDefinition>());
        // Only matchers that also implement MatchPointListener can split; the point's business
        // transaction name is passed in for rendering.
        String rendered = matcher instanceof MatchPointListener
                ? ((MatchPointListener) matcher).resolveName(context, rule, point.getBusinessTransactionName(), new Flag())
                : null;
        // Example: a plain match A followed by a split point B that renders B-x gives matched
        // definitions {A}, rendered names {B-x} and definition B.
        if (rendered != null) {
            matched.addRenderedNames(Collections.singleton(rendered));
            matched.setDefinition(point);
        } else {
            matched.addDefinition(point);
        }
        if (matchedNames != null) {
            // Split points are recorded here too, under their own name rather than the rendered
            // one.
            matchedNames.add(point.getName());
        }
        return matched;
    }
}
