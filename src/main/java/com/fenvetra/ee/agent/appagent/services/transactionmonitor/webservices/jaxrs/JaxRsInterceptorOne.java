/*
 * Turns an intercepted JAX-RS dispatch into a web-service transaction context. createTransaction
 * fetches the request-info object of this interceptor's kind from the transaction context and
 * initialises it with the dispatch's target, names and arguments. Subclasses change only the
 * request-info class by overriding getRequestInfo, and their own interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Entry of a JAX-RS resource method dispatch (bound by {@link JaxRsInstrumentation}): the dispatch's arguments (the
 * resource object and the request context) become the web-service transaction's entry data, which the JAX-RS naming
 * pattern ({@link JaxRsNameFormatter}) reads.
 */
public class JaxRsInterceptorOne extends AbstractEntryPointInterceptor {
	/**
	 * The id is the ordinal of this class's constant in the registry enum, so it follows the
	 * enum's order.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.JaxRsInterceptorOne.ordinal();

	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.WEB_SERVICE;
	}

	@Override
	protected TransactionContext2 createTransaction(TransactionContext3 transactionContext, Object object,
			String className, String methodName, Object[] params, int selector) {
		JaxRsRequestInfo info = getRequestInfo(transactionContext);
		// A null request info yields null, so no transaction is created; otherwise init fills the
		// info with this dispatch's data and its result becomes the transaction.
		return info != null ? info.init(transactionContext, object, className, methodName, params) : null;
	}

	/** The thread's request data of the kind this dispatch reads. */
	protected JaxRsRequestInfo getRequestInfo(TransactionContext3 transactionContext) {
		// One instance per transaction context for each requested class, which is why subclasses
		// ask for a different class.
		return transactionContext.getOrCreate(JaxRsRequestInfo.class);
	}

	public String getDescription() {
		// The description is simply the interceptor's name.
		return getName();
	}
}
