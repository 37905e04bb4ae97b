/*
 * Keeps the latest integer figure for each field name in a concurrent map, so the poller can write
 * while a subclass reads the figures to judge its limit and build its message.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A managed object of the app server (such as a connection pool) whose figures the MBean poller feeds in; the
 * subclass of each kind of object says when a limit is reached.
 */
public abstract class AManagedObject {

    private final Map<String, Integer> values = new ConcurrentHashMap<String, Integer>();

    public void setValue(String field, Integer value) {
        values.put(field, value);
    }

    /**
     * Null for a field that was never set.
     */
    protected Integer getValue(String field) {
        return values.get(field);
    }

    public abstract boolean isLimitReached();

    public abstract String getLimitMessage(String name);
}
