/*
 * Takes over PojoTransactionHandler's behaviour unchanged except for the entry point type it
 * reports. POJO naming and splitting rules therefore apply, with BINARY_REMOTING as the type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * The business transaction discovery of the binary remoting entries (Thrift, CQL): a served call is an invocation
 * like a POJO entry's, named and split by the same rules, under the BINARY_REMOTING entry point type. A call that
 * brings a correlation continues the caller's transaction (the thread's correlation string).
 */
public class BinaryRemotingInterceptors extends PojoTransactionHandler {

    /**
     * The monitor is passed straight to the parent constructor.
     */
    public BinaryRemotingInterceptors(TransactionMonitor context) {
        super(context);
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.BINARY_REMOTING;
    }
}
