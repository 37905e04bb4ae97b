/*
 * Supplies runtime values for Cassandra exit-call properties to the generic exit-type resolver.
 * getRuntimeValue casts the record to ACassandraCurrentExitCall and returns its rack, data center,
 * keyspace, host, port or cluster name according to which decoded name the property carries, and
 * rejects any other name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;

public class ACassandraCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {

	/**
	 * Indices 0, 1, 2, 4, 5 and 7 name the six supported properties; indices 3 and 6 wrap the
	 * unknown name in the exception message.
	 */
	private static final String[] propertyNames = new String[]{
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray())
	};

	public ACassandraCurrentExitCallBackendResolver(AGenericExitPointDelegate parent) {
		super(parent);
	}

	@Override
	public String getRuntimeValue(ExitCallProperty property, TransactionRecord t, Object invokedObject) {
		ACassandraCurrentExitCall currentExitCall = (ACassandraCurrentExitCall) t;

		if (property.getName().equals(propertyNames[5])) {
			return currentExitCall.getRack();
		} else if (property.getName().equals(propertyNames[7])) {
			return currentExitCall.getDataCenter();
		} else if (property.getName().equals(propertyNames[1])) {
			return currentExitCall.getKeyspace();
		} else if (property.getName().equals(propertyNames[2])) {
			return currentExitCall.getHost();
		} else if (property.getName().equals(propertyNames[4])) {
			return currentExitCall.getPort();
		} else if (property.getName().equals(propertyNames[0])) {
			return currentExitCall.getClusterName();
		}

		throw new IllegalStateException(propertyNames[3] + property.getName() + propertyNames[6]);
	}

	// Restores an obfuscated string constant with a repeating five-key XOR
	private static String decode(char[] cubicStr) {
		final int cs_len = cubicStr.length;
		// Keys cycle by i % 5 through 111, 46, 67, 67, 46, so indices 2 and 3 share one key, as do
		// 1 and 4.
		for (int i = 0; i < cs_len; i++)
			switch (i % 5) {
				case 0:
					cubicStr[i] ^= 111;
					break;
				case 1:
					cubicStr[i] ^= 46;
					break;
				case 2:
					cubicStr[i] ^= 67;
					break;
				case 3:
					cubicStr[i] ^= 67;
					break;
				default:
					cubicStr[i] ^= 46;
			}
		return (new String(cubicStr)).intern();
	}
}
