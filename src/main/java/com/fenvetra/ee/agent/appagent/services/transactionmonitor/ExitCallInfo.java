/*
 * A one-method contract through which a custom exit call supplies its own backend display name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * An exit call that names its backend itself (a custom exit point resolves its name from its definition).
 */
public interface ExitCallInfo {
    String getDisplayName();
}
