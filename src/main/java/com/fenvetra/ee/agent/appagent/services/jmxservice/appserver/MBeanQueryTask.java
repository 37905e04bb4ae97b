/*
 * Captures the arguments of one queryMBeanNames call so that the query can be submitted as a
 * ResultTask. call passes them unchanged to the MBeanNameQuery and returns its set of names.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.util.javaspecific.ResultTask;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * One MBean name query, run on the agent's scheduler so that a slow MBean server can be given up on.
 */
public class MBeanQueryTask implements ResultTask<Set<ObjectName>> {

    private final MBeanNameQuery query;
    private final ObjectName name;
    private final QueryExp expression;
    private final MBeanServer server;

    public MBeanQueryTask(MBeanNameQuery query, ObjectName name, QueryExp expression, MBeanServer server) {
        this.query = query;
        this.name = name;
        this.expression = expression;
        this.server = server;
    }

    public Set<ObjectName> call() {
        return query.queryMBeanNames(name, expression, server);
    }
}
