package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * Agent-wide switches that boot-side code reads. Loaded from the boot class path.
 */
public class Agent {

    /** Whether agent diagnostics (the periodic error report) run. */
    public static volatile boolean diagnosticsEnabled;
}
