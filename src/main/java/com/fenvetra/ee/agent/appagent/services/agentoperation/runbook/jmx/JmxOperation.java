/*
 * Each method names its target MBean by server and object name and returns an OperationResult, and
 * none declares a checked exception. The bounded and value arguments are Object, so any boxed type
 * can be passed.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.OperationResult;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The JMX operations of a runbook: add to or subtract from a numeric attribute within a bound, set an attribute,
 * invoke an operation.
 */
public interface JmxOperation {

    /**
     * This overload takes an upper bound max and an amount add, which tells it apart from the
     * plain set below.
     */
    OperationResult set(MBeanServer mbeanServer, ObjectName name, String attribute, Object max, Object add);

    /**
     * The mirror of the bounded set: min is the lower bound and subtract is the amount taken off.
     */
    OperationResult subtract(MBeanServer mbeanServer, ObjectName name, String attribute, Object min, Object subtract);

    OperationResult set(MBeanServer mbeanServer, ObjectName name, String attribute, Object value);

    OperationResult invoke(MBeanServer mbeanServer, ObjectName name, String operation, Object[] args, String[] signature);
}
