package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/** A reader of the exit-call data held by an intercepted Scala object (TransactionReflector.passThrough). */
public interface ExitCallCollector extends ValueExtractor<Object, Object> {
}
