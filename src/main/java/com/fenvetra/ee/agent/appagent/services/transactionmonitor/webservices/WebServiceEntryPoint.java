/*
 * Base for web-service entry-point interceptors. On each intercepted call, it optionally runs a
 * subclass hook and then evaluates a rule that the subclass supplies against the invocation. It
 * stores the result in the transaction's LazyServiceInfo and returns the result of setSource as
 * the transaction state. After binding, it registers the intercepted class with the snapshot
 * manager as a web-service call type under NAME_PREFIX plus the class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public abstract class WebServiceEntryPoint extends
		AbstractEntryPointInterceptor {
	public static final String NAME_PREFIX;


	@Override
	public TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.WEB_SERVICE;
	}

	@Override
	protected TransactionContext2 createTransaction(
			TransactionContext3 tc, Object invokedObject,
			String className, String methodName, Object[] parameters,
			int invocationContext) {
		// The hook runs before the rule is evaluated and only when the info provider is enabled.
		if (TransactionMonitorService3.getInstance().isInfoProviderEnabled())
			beforeInvoke(tc, invokedObject, className, methodName, parameters);

		LazyServiceInfo lsi = tc.getOrCreate(LazyServiceInfo.class);
		// A fresh rule is obtained from the subclass on every call.
		InstrumentationRule rule = createRule();

		return lsi.setSource(rule.evaluate(invokedObject, className, methodName, parameters));
	}

	/** Every call the engine hands a web-service entry is a candidate: its binding already selected it. */
	@Override
	protected boolean matchesInterceptedCall(Object invokedObject, String className, String methodName,
			Object[] parameters) {
		// Only calls with a null receiver are rejected.
		return invokedObject != null;
	}

	/**
	 * No-op by default; subclasses override it to act before the rule is evaluated.
	 */
	protected void beforeInvoke(TransactionContext3 tc, Object invokedObject,
			String className, String methodName, Object[] parameters) {
	}

	@Override
	protected void bindEntryPoint(TransactionContext3 tc, String className,
			TransactionContext2 entryState) {
		// The registered name is NAME_PREFIX followed by the class name, for example NAME_PREFIX +
		// "com.acme.OrderPort".
		TransactionMonitorService3
				.getTransactionMonitor().getSnapshotManager().registerCallType(
				className,
				CallType.WEB_SERVICE,
				NAME_PREFIX + className);
	}

	protected abstract InstrumentationRule createRule();

	static {
		// Builds NAME_PREFIX at class initialisation by XORing each character with one of five
		// keys, chosen by its index modulo 5.
		char[] chars = "".toCharArray();
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char) (chars[i] ^ ';');
				break;
			case 1:
				chars[i] = (char) (chars[i] ^ '\n');
				break;
			case 2:
				chars[i] = (char) (chars[i] ^ 'b');
				break;
			case 3:
				chars[i] = (char) (chars[i] ^ '{');
				break;
			default:
				chars[i] = (char) (chars[i] ^ 'E');
			}
		}

		NAME_PREFIX = new String(chars).intern();
	}
}
