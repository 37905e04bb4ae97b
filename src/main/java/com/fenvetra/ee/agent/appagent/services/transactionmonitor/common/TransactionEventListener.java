package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.util.collections.ObjectVisitor;

/**
 * Listens for an end of call event, and notifies the Transaction Discovery Service.
 *
 *
 */
class TransactionEventListener implements ObjectVisitor {
	private static final String strings;
	
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}
	private static final int[] mask = new int[] { 35, 93, 31, 12, 1 };
	static {
		strings = decodeString("".toCharArray());
	}
	/**
	 * If the passed-in object is an {@link ExitCallContext2},
	 * the transaction discovery service is notified.
	 */
	public void accept(Object pojoObject) {
		if (pojoObject instanceof ExitCallContext2) {
			ExitCallContext2 exitCallContext = (ExitCallContext2) pojoObject;
			if (TransactionMonitorAdapter.getLogger().isDebugEnabled()) {
				TransactionMonitorAdapter.getLogger().debug(strings + pojoObject);
			}
			TransactionMonitorService3.getTransactionMonitor().getDiscoveryTracker().notifyCallEnded(exitCallContext);
		}
	}
}
