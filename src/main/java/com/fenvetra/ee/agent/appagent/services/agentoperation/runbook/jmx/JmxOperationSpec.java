/*
 * toString appends each JMXActionOperation name after jmx, so with SET alone it yields jmx set,
 * and any new constant appears on its own.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

/**
 * Describes the JMX runbook operation: the actions it takes.
 */
public class JmxOperationSpec {

    public String toString() {
        StringBuilder actions = new StringBuilder("jmx");
        for (JMXActionOperation action : JMXActionOperation.values()) {
            actions.append(' ').append(action.getName());
        }
        return actions.toString();
    }
}
