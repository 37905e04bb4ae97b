/*
 * Declares the one operation a naming scheme offers: turning a transaction's context and the
 * scheme's properties into a name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;

import java.util.Map;

/** Names a discovered business transaction from its entry point's data and the naming scheme's properties. */
public interface NamingScheme {

    String resolveName(TransactionContext2 context, Map<String, String> properties);
}
