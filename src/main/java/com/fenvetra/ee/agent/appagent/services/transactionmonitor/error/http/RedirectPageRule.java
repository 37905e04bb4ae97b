/*
 * Pairs an error page's name with a string matcher over request URIs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** An error page of the application: a request for a URI it matches is reported as an error page error. */
public class RedirectPageRule {

    private final String name;
    private final StringMatch match;

    public RedirectPageRule(String name, StringMatch match) {
        this.name = name;
        this.match = match;
    }

    public String getName() {
        return name;
    }

    public boolean matches(String uri) {
        // A null URI or a null matcher never matches, so a rule without a matcher reports nothing.
        return uri != null && match != null && match.matchString(uri);
    }

    @Override
    public String toString() {
        return name + '[' + match + ']';
    }
}
