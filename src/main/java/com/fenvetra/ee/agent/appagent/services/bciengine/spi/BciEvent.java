package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * An event of the instrumentation engine handed to the transaction demarcator (TM.TransactionContext.onBciEvent).
 * It carries nothing that its one receiver reads.
 */
public final class BciEvent {
}
