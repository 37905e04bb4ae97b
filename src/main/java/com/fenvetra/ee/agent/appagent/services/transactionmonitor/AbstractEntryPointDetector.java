/*
 * Fixes two behaviours of AbstractTransactionMonitor for subclasses: getConfig always returns the
 * shared NoopTransactionConfig instance and registerHandlers registers nothing, leaving each
 * subclass to supply only its business transaction type and entry point type through the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Base of the entry point handlers of the transactions a language agent detects (Python web, PHP frameworks): a
 * transaction monitor for one business transaction type and entry point type; each names itself and gives the
 * strategy that reads its match rules.
 */
public abstract class AbstractEntryPointDetector extends AbstractTransactionMonitor {

    /**
     * Passes both types straight to AbstractTransactionMonitor; this class keeps no fields of its
     * own.
     */
    protected AbstractEntryPointDetector(BusinessTransactionType businessTransactionType,
                                         TransactionEntryPointType entryPointType) {
        super(businessTransactionType, entryPointType);
    }

    /** The language agent names these transactions itself: no naming scheme of the Java agent applies. */
    @Override
    public ConfigSource getConfig() {
        return NoopTransactionConfig.getInstance();
    }

    /** The language agent detects these transactions itself: no handler of the Java agent takes part. */
    @Override
    protected void registerHandlers() {
    }
}
