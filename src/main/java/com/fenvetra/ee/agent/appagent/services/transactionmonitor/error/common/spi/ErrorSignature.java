package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * What makes two error occurrences the same error: implementations compare by value (equals and hashCode) and
 * are used as keys until the controller has registered the error.
 */
public interface ErrorSignature {
}
