/*
 * Gives access to the per-thread store that socket calls are recorded into.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** Records the socket calls of the running thread ({@link SocketEventRecorder}). */
public interface NetworkRecorder {

    NetworkEntryStore getEntryStore();
}
