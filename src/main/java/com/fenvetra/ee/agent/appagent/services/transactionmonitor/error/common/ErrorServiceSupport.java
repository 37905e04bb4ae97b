/*
 * Holds one HttpStatusCounter reference, set once, which every HTTP error group made with this
 * support shares.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter;

/** What the error collector hands to the HTTP error groups it creates: the HTTP status counting settings. */
final class ErrorServiceSupport {

    private final HttpStatusCounter settings;

    ErrorServiceSupport(HttpStatusCounter settings) {
        this.settings = settings;
    }

    HttpStatusCounter getSettings() {
        return settings;
    }
}
