/*
 * getName gives the lower-case constant name, so SET is named set.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

/**
 * The actions of the JMX runbook operation, as the operation's action argument names them.
 */
public enum JMXActionOperation {
    SET;

    public String getName() {
        return name().toLowerCase();
    }
}
