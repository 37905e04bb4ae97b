/*
 * The default NameResolver. resolve turns a non-null header into a continued transaction through
 * ExitCallSupport.buildTransaction. isExcluded checks an exit path's weight against
 * TransactionDefinitionSet's limit. Both resolveName forms get a header from
 * TransactionDefinitionSet, and they fall back to the no-correlation header when there is no
 * transaction or record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallSupport;

import java.util.List;

/**
 * The monitor's own resolution: the name is a correlation header, continued as a backend transaction; a path whose
 * hops weigh more than a correlation header may carry is refused.
 */
public class DefaultNameResolver implements NameResolver {

    public TransactionContext5 resolve(String name) {
        // A null name gives null, not a transaction, so callers must handle a missing result.
        return name != null ? ExitCallSupport.buildTransaction(name, true) : null;
    }

    public boolean isExcluded(List<ExitPointDescriptor> exitPath) {
        // A null path is never excluded; only a non-null path over the weight limit is.
        return exitPath != null && TransactionDefinitionSet.exceedsWeightLimit(exitPath);
    }

    public String resolveName(TransactionContext5 transaction) {
        // A header is built only when both the transaction and its record are non-null; any other
        // case gets the no-correlation header.
        return transaction != null && transaction.getRecord() != null
                ? TransactionDefinitionSet.buildHeader(transaction, transaction.getRecord())
                : TransactionDefinitionSet.getNoCorrelationHeader();
    }

    public String resolveName() {
        return TransactionDefinitionSet.getNoCorrelationHeader();
    }
}
