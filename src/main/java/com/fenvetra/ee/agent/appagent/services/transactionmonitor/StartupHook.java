/*
 * Subclasses the POJO transaction handler and overrides only the entry point type it reports.
 * Everything else is inherited, including how the constructor uses the monitor context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * The business transaction discovery that {@link DotNetTransactionMonitor} registers: its match points are read as
 * POJO rules (the monitor's endpoint strategy), so an entry is matched, named and split as a POJO entry is, under the
 * ASP_DOTNET entry point type (as the binary remoting entries are under theirs).
 */
public class StartupHook extends PojoTransactionHandler {

    public StartupHook(TransactionMonitor context) {
        // Passes the monitor context straight to the POJO handler.
        super(context);
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        // The only override; a different return value would file these transactions under that
        // entry point type instead.
        return TransactionEntryPointType.ASP_DOTNET;
    }
}
