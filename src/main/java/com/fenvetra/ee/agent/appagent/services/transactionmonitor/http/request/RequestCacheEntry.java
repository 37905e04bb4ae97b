/*
 * A per-class holder whose volatile name, once set, is seen by every thread without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/** What {@link ReflectiveRequestAccessor} keeps per servlet class: its display name once found. */
class RequestCacheEntry {

    volatile String displayName;
}
