/*
 * Immutable value: both fields are final and package-visible, set once by the constructor and read
 * without accessors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/** Excludes a request URI at least minLength long that contains substring ({@link ExcludableUriNaming}). */
class IgnoreRule {

    final int minLength;
    final String substring;

    IgnoreRule(int minLength, String substring) {
        this.minLength = minLength;
        this.substring = substring;
    }
}
