/*
 * A pattern segment whose text is its name, written unchanged whatever the request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/** Fixed text of a JAX-RS naming pattern, written into the name as it stands. */
public class JaxRsLiteralSegment extends JaxRsSegment {

	public JaxRsLiteralSegment(String text) {
		super(text);
	}

	@Override
	public void appendTo(JaxRsRequestInfo input, StringBuilder output) {
		output.append(getName());
	}

	@Override
	public String toString() {
		return getName();
	}
}
