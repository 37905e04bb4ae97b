/*
 * Named rule that tests an HttpExitCallInfo against up to four optional string matches, set after
 * construction. A match left unset accepts any value, so a rule with none set accepts every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A rule of the transaction-monitor file that names HTTP exit calls (MatchRuleLoader): the calls whose URL, host,
 * port and (when set) name the rule's matches accept take the rule's name.
 */
public class HttpMatchRule {

    private final String name;
    /**
     * The match fields are mutable and set only through the setters; null means that check is
     * skipped.
     */
    private StringMatch urlMatch;
    private StringMatch hostMatch;
    private StringMatch portMatch;
    private StringMatch nameMatch;
    private boolean aggregate;

    public HttpMatchRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUrlMatch(StringMatch urlMatch) {
        this.urlMatch = urlMatch;
    }

    public void setHostMatch(StringMatch hostMatch) {
        this.hostMatch = hostMatch;
    }

    public void setPortMatch(StringMatch portMatch) {
        this.portMatch = portMatch;
    }

    public void setNameMatch(StringMatch nameMatch) {
        this.nameMatch = nameMatch;
    }

    /** The calls the rule matches are reported as one backend, under the rule's name. */
    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public boolean matches(HttpExitCallInfo call) {
        // All four checks must pass: the URL match tests the path, the host match the host, the
        // port match the port as text (443 as "443"), and the name match the full detail string
        // from getDetailString.
        return accepts(urlMatch, call.getPath()) && accepts(hostMatch, call.getHost())
                && accepts(portMatch, String.valueOf(call.getPort())) && accepts(nameMatch, call.getDetailString());
    }

    private static boolean accepts(StringMatch match, String value) {
        // A match that is set rejects a null value, so a call with no path fails any URL match.
        return match == null || (value != null && match.matchString(value));
    }

    @Override
    public String toString() {
        // The aggregate flag changes only this text form here.
        return aggregate ? name + " (aggregate)" : name;
    }
}
