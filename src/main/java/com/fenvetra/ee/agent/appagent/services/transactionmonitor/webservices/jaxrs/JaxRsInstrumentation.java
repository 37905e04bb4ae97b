/*
 * Makes two interceptor classes available by name through the boot registry, then binds each one
 * to methods matched by a rule that compares a match key with BINDING_VALUE. Interceptor one is
 * bound on BINDING_KEY_TWO and interceptor two on BINDING_KEY_ONE. Both bindings are collected
 * inside one begin and commit of the session. A commit failure is logged rather than thrown, so
 * register always returns normally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class JaxRsInstrumentation {
	private static final String MESSAGE = decode(unmask(""));

	public static final String BINDING_VALUE = decode(unmask(""));

	public static final String BINDING_KEY_ONE = decode(unmask(""));
	
	public static final String BINDING_KEY_TWO = decode(unmask(""));

	private static final Logger LOGGER = Logger.getLogger(decode(unmask("")));

	/**
	 * Created once per instance with this class's logger and the given context; bindInterceptors
	 * uses it for one begin and commit cycle.
	 */
	private final InstrumentationSession binder;

	public JaxRsInstrumentation(InstrumentationContext context) {
		this.binder = new InstrumentationSession(LOGGER,
				context);
	}

	public void register() {
		// Both classes are registered by their class names before any binding is committed.
		InterceptorClassRegistryBoot.bindClass(JaxRsInterceptorTwo.class
				.getName(), JaxRsInterceptorTwo.class);

		InterceptorClassRegistryBoot.bindClass(JaxRsInterceptorOne.class
				.getName(), JaxRsInterceptorOne.class);

		bindInterceptors();
	}

	private void bindInterceptors() {
		this.binder.begin();
		MethodMatchRule rule = new MethodMatchRule(BINDING_KEY_TWO,
				new StringMatch(StringMatchType.EQUALS,
						BINDING_VALUE));

		InterceptorBinding ib = new InterceptorBinding(rule,
				JaxRsInterceptorOne.class);
		this.binder.addBinding(ib);

		rule = new MethodMatchRule(BINDING_KEY_ONE, new StringMatch(StringMatchType.EQUALS,
				BINDING_VALUE));

		ib = new InterceptorBinding(rule,
				JaxRsInterceptorTwo.class);
		this.binder.addBinding(ib);

		// Either both bindings commit together or the failure is only logged.
		try {
			this.binder.commit();
		} catch (InstrumentationException e) {
			e.log(LOGGER, MESSAGE);
		}
	}

	// String constants are stored XOR-encoded.
	private static char[] unmask(String s) {
		// Only a one-character input gets this extra XOR.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x43;
		}
		return chars;
	}

	/**
	 * XORs each character with a key picked by its position modulo 5 and interns the result.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 67;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
