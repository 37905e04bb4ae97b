/*
 * Checked exception for a JAX-RS naming pattern that cannot be parsed, carrying the underlying
 * cause.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/** A JAX-RS naming pattern that cannot be parsed; the message tells where. */
public class JaxRsParseException extends Exception {

	public JaxRsParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
