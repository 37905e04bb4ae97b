/*
 * Collects the ignore rules of one exception class as they are added and tests throwables against
 * them. The whole list of class-name patterns is handed to the cause matcher again on every add,
 * so that matcher always reflects all of them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * The ignore rules configured for one exception class: plain class names, cause chains (matched by an
 * ExceptionIgnoreMatcher) and message patterns.
 */
public class ErrorMatchGroup {

    /** Some rule of the group names a chain of causes. */
    boolean matchCause;
    /** Some rule of the group has a message pattern. */
    boolean hasMatchers;
    private final List<String> patterns = new ArrayList<String>(2);
    private final List<StringMatch> messageMatches = new ArrayList<StringMatch>(2);
    private final ExceptionIgnoreMatcher causeMatcher = new ExceptionIgnoreMatcher();

    /**
     * Adds a rule; returns true when it names no exception class, so that it applies to every throwable.
     */
    boolean addPattern(String pattern, StringMatch match) {
        // The message match is kept even when the pattern is empty.
        if (match != null) {
            messageMatches.add(match);
            hasMatchers = true;
        }
        // An empty pattern is not given to the cause matcher; the caller learns from the true
        // result that this rule covers every throwable.
        if (pattern.length() == 0) {
            return true;
        }
        patterns.add(pattern);
        causeMatcher.configure(patterns.toArray(new String[patterns.size()]));
        matchCause = causeMatcher.hasCauseChains();
        return false;
    }

    /** The throwable's message matches one of the group's message patterns. */
    boolean matches(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null) {
            // A null message is tested as the empty string, so a pattern that matches "" also
            // matches throwables that have no message.
            message = "";
        }
        for (StringMatch match : messageMatches) {
            if (match.matchString(message)) {
                return true;
            }
        }
        return false;
    }

    /** The throwable's causes follow one of the group's chains and its message matches. */
    boolean matchesWithCause(Throwable throwable) {
        // With no message matches the result is always false, whatever the causes are.
        return causeMatcher.shouldIgnore(throwable) && matches(throwable);
    }
}
