/*
 * Implementations supply only describe, the text shown for the key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** What a pending caller trace entry was purged for, as the purge report describes it. */
public interface RequestContextKey {
    String describe();
}
