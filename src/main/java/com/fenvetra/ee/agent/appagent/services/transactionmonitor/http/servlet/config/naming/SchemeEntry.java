/*
 * Immutable: the final name is set only by the constructor and read directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/** The configuration name of one {@link URISegmentScheme}. */
class SchemeEntry {

    final String name;

    SchemeEntry(String name) {
        this.name = name;
    }
}
