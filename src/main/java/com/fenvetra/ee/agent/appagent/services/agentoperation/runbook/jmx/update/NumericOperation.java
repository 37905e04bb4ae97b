package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Marks the helpers that add to and subtract from one boxed numeric type of JMX attribute within a bound.
 */
public interface NumericOperation {
}
