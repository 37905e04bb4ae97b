/*
 * Lets an entry point's data hand over the network call that began its transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** An entry point's data that knows the network call which brought it (an HTTP request, a JMS message). */
public interface NetworkExitPointSource {

    NetworkCall getNetworkCall();
}
