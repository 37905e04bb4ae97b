/*
 * Registers message-broker exit tracing with the instrumentation engine and passes configured
 * backend discovery rules to RabbitMqExitCallProcessor. configure remaps each discovery rule it
 * visits and hands the collected list and the enabled flag to the processor singleton. start opens
 * an InstrumentationSession, and registerInterceptors adds two bindings between one begin and one
 * commit. One binding applies RabbitMqExitPointInterceptor to one method signature, the other
 * applies RabbitMqClientCorrelationInterceptor to a second, and each is marked with
 * markRetransform. The string table and the logger are built at class load by the toChars and
 * decode helpers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class RabbitMqConfigurableService extends AbstractToggleableService implements ExitPointDiscoverer {

	private static Logger logger;
	/**
	 * Created in start and used only by registerInterceptors, so start must run before any binding
	 * is added.
	 */
	private InstrumentationSession session;

	@Override
	protected String getName() {
		return strings[11];
	}
	@Override
	public void configure(TransactionMonitorConfig config, boolean enabled) {
		int loopCount = AgentFlags.loopCount;
		// Presized to the rule count of the configuration.
		List<BackendDiscoveryRule> workingList = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
		for (BackendDiscoveryRule discRule : config.getBackendDiscoveryRules()) {
			// The same rule object is added after this call, so the processor sees whatever state
			// applyPropertyMapping leaves on it.
			discRule.applyPropertyMapping(
				ControllerConstants.R,
				ExitCallDefinitions.normalizedProperties);
			workingList.add(discRule);
			if (loopCount != 0) {
				break;
			}
		}
		// The processor is configured once per call, with the collected list and the caller's
		// enabled flag.
		RabbitMqExitCallProcessor.getInstance().configure(workingList, enabled);

		if (AgentFlags.flag) {
			++loopCount;
			AgentFlags.loopCount = loopCount; 
		}
		
	}
	@Override
	public void start(InstrumentationContext context, SnapshotManager snapshotContext) {
		// Each call to start replaces any earlier session.
		this.session = new InstrumentationSession(RabbitMqConfigurableService.logger, context, false);
		this.registerInterceptors();
	}

	private void registerInterceptors() {
		
		try {
			// begin must precede addBinding and commit; if any step throws
			// InstrumentationException, the commit is skipped and the error is only logged.
			this.session.begin();
			
			// Each interceptor instance is registered before its binding is added, and the second
			// interceptor keeps the same order.
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RabbitMqExitPointInterceptor());
			// Six parameter entries, in which strings[1] and strings[5] each appear twice in a
			// row; strings[9] is shared with the second signature.
			final MatcherBase exitPointInterceptorMatcher =
				MethodDescriptorFactory
				.create(new MethodSignature(
				strings[2],
				strings[9],
				new String[] { strings[1], strings[1], strings[5],
						strings[5], strings[7],
						strings[8]
						}));

			final MethodMatchRule exitPointMatchRule = new MethodMatchRule(
					strings[10],
					exitPointInterceptorMatcher);

			final InterceptorBinding exitPointInterceptFilter = new InterceptorBinding(exitPointMatchRule, RabbitMqExitPointInterceptor.class);
			exitPointInterceptFilter.markRetransform();
			this.session.addBinding(exitPointInterceptFilter);

			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RabbitMqClientCorrelationInterceptor());
			final MatcherBase correlationIdGetInterceptorMatcher = MethodDescriptorFactory
					.create(new MethodSignature(
					strings[4],
					strings[9],
					new String[] {strings[6]
							}));
																
			// This rule targets strings[0], while the exit point rule above targets strings[10].
			final MethodMatchRule correlationIdGetMatchRule1 = new MethodMatchRule(strings[0],
					correlationIdGetInterceptorMatcher);

			final InterceptorBinding binding2 = new InterceptorBinding(correlationIdGetMatchRule1, RabbitMqClientCorrelationInterceptor.class);
			binding2.markRetransform();
			this.session.addBinding(binding2);

			this.session.commit();
		}
		catch (InstrumentationException ex) {
			// The exception is not rethrown, so start returns normally after a failed
			// registration.
			ex.log(logger, this.getClass().getSimpleName() + strings[3]);
		}
	}

	/**
	 * Static initialisers run in textual order, so this array is filled before the static block
	 * below creates the logger; getName returns entry 11.
	 */
	private static final String[] strings = {decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))};

	static {
		RabbitMqConfigurableService.logger = Logger.getLogger(decode(toChars("")));
	}

	// Single-character input gets an extra mask before the positional XOR in decode
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x61;
		}
		return chars;
	}

	// XORs each character with a key chosen by its position modulo 5
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// For example, index 12 gives 12 % 5 = 2, so mask 96.
			switch (i % 5) {
				case 0:
					mask = 9;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 56;
					break;
				default:
					mask = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
