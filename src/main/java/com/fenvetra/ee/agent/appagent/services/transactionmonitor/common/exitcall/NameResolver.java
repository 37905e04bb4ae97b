package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;

import java.util.List;

/** How the demarcator turns the name a transaction is continued under into the transaction, and which paths it refuses. */
public interface NameResolver {

    /** The transaction that continues the upstream call the name (a correlation header) stands for, or null. */
    TransactionContext5 resolve(String name);

    /** Whether a transaction that came by this exit path is not continued. */
    boolean isExcluded(List<ExitPointDescriptor> exitPath);

    /** The correlation header an exit call of this transaction carries: the current exit call's name. */
    String resolveName(TransactionContext5 transaction);

    /** The header a call made outside any transaction carries. */
    String resolveName();
}
