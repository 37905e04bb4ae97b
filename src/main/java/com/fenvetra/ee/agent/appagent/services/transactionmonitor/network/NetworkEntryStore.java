/*
 * add creates the thread's list lazily on the first call, getCalls returns that live list, and
 * clear drops it, so the next add after clear starts a fresh list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The network calls recorded on the running thread since its store was last cleared. Every store reads and
 * writes the thread's one list, so the recorder and the dispatcher see the same calls.
 */
public class NetworkEntryStore {

    private static final ThreadLocal<List<NetworkCall>> CALLS = new ThreadLocal<List<NetworkCall>>();

    public void add(NetworkCall call) {
        List<NetworkCall> calls = CALLS.get();
        if (calls == null) {
            calls = new ArrayList<NetworkCall>();
            CALLS.set(calls);
        }
        calls.add(call);
    }

    /** The thread's calls, or null when none was recorded. */
    public Collection<NetworkCall> getCalls() {
        return CALLS.get();
    }

    public void clear() {
        // Removes the entry instead of setting a new list, so getCalls returns null again and a
        // pooled thread keeps no list.
        CALLS.remove();
    }
}
