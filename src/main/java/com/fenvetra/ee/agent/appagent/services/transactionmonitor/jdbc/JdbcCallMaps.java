/*
 * Factory for identity-keyed maps, so two distinct statements that compare equal still get
 * separate entries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Maps keyed by JDBC objects: by identity, as drivers may define equals on statements and result sets.
 */
final class JdbcCallMaps {
    private JdbcCallMaps() {
    }

    static <V> Map<Object, V> newMap() {
        return new IdentityHashMap<Object, V>();
    }
}
