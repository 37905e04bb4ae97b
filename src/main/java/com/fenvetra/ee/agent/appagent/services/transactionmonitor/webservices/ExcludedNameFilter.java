/*
 * A key-to-name lookup with a capacity: put refuses new entries once the store is full and reports
 * whether it stored the value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** A bounded store of names already resolved (by a class or header name), as {@link BoundedStringCache} keeps them. */
public interface ExcludedNameFilter {

    String get(String key);

    /** Stores the value unless the store is full; whether it was stored. */
    boolean put(String key, String value);
}
