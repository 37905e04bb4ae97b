/*
 * Reuses the JAX-RS dispatch handling of JaxRsInterceptorOne and changes only the interceptor id
 * and the request-info class fetched from the transaction context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;

/**
 * Entry of the JAX-RS dispatch that invokes the resource through a proxy class: as {@link JaxRsInterceptorOne}, with
 * the request data read by {@link JaxRsProxyRequestInfo}.
 */
public class JaxRsInterceptorTwo extends JaxRsInterceptorOne {
	/**
	 * Its own registry ordinal, so the two interceptors are told apart.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.JaxRsInterceptorTwo.ordinal();

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	protected JaxRsRequestInfo getRequestInfo(TransactionContext3 transactionContext) {
		// Asking for the proxy class keeps this data separate from JaxRsInterceptorOne's in the
		// same context.
		return transactionContext.getOrCreate(JaxRsProxyRequestInfo.class);
	}
}
