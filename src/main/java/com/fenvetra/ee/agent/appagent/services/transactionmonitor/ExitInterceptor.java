/*
 * Writes the correlation header onto the carrier object and, only when that succeeds, records the
 * header in the transaction's outgoing correlation data. Any failure is logged and reported as
 * false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.apache.log4j.Logger;

/**
 * The sender of a custom XML exit call's correlation ({@link CustomXmlExitInterceptor}): writes the exit call's
 * correlation header onto the application object that carries the call, where the exit point's injection settings
 * say (a method or a field, see {@link CorrelationUtils#applyCorrelation}), and keeps it as the transaction's outgoing
 * correlation data.
 */
public class ExitInterceptor {

    private static final Logger logger = Logger.getLogger(ExitInterceptor.class.getName());

    /** True when the header was written onto the object. */
    public boolean tryInjectCorrelation(TransactionContext5 transaction, CorrelationFieldDefinition injectionConfig,
                                        Object carrier, String correlationHeader) {
        // A missing setting, carrier or header means there is nothing to write, and the outgoing
        // context is then left untouched.
        if (injectionConfig == null || carrier == null || correlationHeader == null) {
            return false;
        }
        try {
            // the header is both the correlation id and the data a field or a one-argument method takes
            CorrelationUtils.applyCorrelation(carrier, injectionConfig, correlationHeader, correlationHeader);
        } catch (Exception e) {
            // Any exception from writing is swallowed here so the application's own call carries
            // on. In that case the header is not recorded as outgoing.
            logger.warn("correlation not written onto " + carrier.getClass().getName(), e);
            return false;
        }
        transaction.getOutgoingContext().put(CorrelationUtils.correlationHeader, correlationHeader);
        return true;
    }
}
