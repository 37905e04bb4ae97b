/*
 * Subclasses call isDisabled before acting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;

/** Base of the demarcator's rules ({@link NameRule}, {@link MethodRule}): they act only while monitoring is enabled. */
public abstract class ClassRule {

    protected boolean isDisabled() {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        // A monitor not yet available counts as disabled, just like one switched off.
        return monitor == null || !monitor.isEnabled();
    }
}
