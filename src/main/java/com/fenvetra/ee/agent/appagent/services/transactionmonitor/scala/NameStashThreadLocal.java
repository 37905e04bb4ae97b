/*
 * Gives each thread its own small HashMap of names keyed by object, so stashing needs no lock.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import java.util.HashMap;
import java.util.Map;

/** Names stashed on this thread between two intercepted calls (ExitCallNameCache). */
class NameStashThreadLocal extends ThreadLocal<Map<Object, String>> {
    @Override
    protected Map<Object, String> initialValue() {
        return new HashMap<Object, String>(4);
    }
}
