/*
 * Registers bytecode interceptors for JMS exit calls of type
 * ControllerConstants.LEGACY_JMS_EXIT_TYPE and applies backend discovery rules to them. start
 * binds JmsExitPoint in the class registry, then registers two groups of bindings. One group is
 * built from buildFlowRules and the other from buildReplyRules, and each group is attached to the
 * same two match targets, STRINGS[3] and STRINGS[2]. configure runs on its own path: it maps each
 * discovery rule to the legacy exit type and passes the whole list to JmsConfigApplier. Every
 * string constant is computed at class load by passing a literal through decodeChars and then
 * decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class JmsLegacyMonitor extends AbstractToggleableService implements
		ExitPointDiscoverer {

	/**
	 * Each constant is decoded once, during class initialization. Because decodeString interns its
	 * result, constants that decode to equal text share one String instance.
	 */
	private static final String ARG_CLASS_NAME = decodeString(decodeChars(""));
	private static final String FLOW_PARAM = decodeString(decodeChars(""));
	
	public static final String REPLY_TYPE = decodeString(decodeChars(""));
	private static final String ARG_CLASS_NAME_B = decodeString(decodeChars(""));
	
	public static final String FLOW_TYPE = decodeString(decodeChars(""));
	private static Logger LOGGER = Logger.getLogger(decodeString(decodeChars("")));

	/**
	 * All six slots are used: 0 is the method name in every signature, 1 is the third argument
	 * type of the longest reply signature, 2 and 3 are the match targets, 4 is the service name
	 * and 5 is the start log message.
	 */
	private static final String[] STRINGS = new String[] {
		  decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};
	
	
	@Override
	public void start(InstrumentationContext serviceContext, SnapshotManager snapshotContext) {
		
		// Flow bindings are registered before reply bindings. Both groups use the same interceptor
		// class, so start leaves four JmsExitPoint bindings in the registry.
		registerFlowInterceptors(serviceContext);
		
		registerReplyInterceptors(serviceContext);
		
		LOGGER.info(STRINGS[5]);
	}

	
	@Override
	public void configure(TransactionMonitorConfig config, boolean debugMode) {
		
		// The list is presized to the rule count. It holds the same rule objects that
		// applyPropertyMapping was just called on.
		List<BackendDiscoveryRule> list = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
		
		for (BackendDiscoveryRule r : config.getBackendDiscoveryRules()) {
			r.applyPropertyMapping(ControllerConstants.LEGACY_JMS_EXIT_TYPE, ExitCallDefinitions.jmsTopicProperties);
			list.add(r);
		}

		JmsConfigApplier.applyRules(list, debugMode);
	}
	
	
	
	private void registerFlowInterceptors(InstrumentationContext serviceContext) {

		InterceptorClassRegistryBoot.bindClass(JmsExitPoint.class.getName(), JmsExitPoint.class);

		{
			// buildFlowRules is called once per binding, so each MethodMatchRule receives its own
			// new list instead of sharing one.
			MethodMatchRule m = new MethodMatchRule(STRINGS[3], buildFlowRules());
			InterceptorBinding b = new InterceptorBinding(m, JmsExitPoint.class);
			serviceContext.getInterceptorRegistry().register(b);
		}

		{
			MethodMatchRule m = new MethodMatchRule(STRINGS[2], buildFlowRules());
			InterceptorBinding b = new InterceptorBinding(m, JmsExitPoint.class);
			serviceContext.getInterceptorRegistry().register(b);
		}

	}

	/**
	 * Returns two overloads of STRINGS[0] on FLOW_TYPE. The first takes ARG_CLASS_NAME alone; the
	 * second takes ARG_CLASS_NAME followed by FLOW_PARAM.
	 */
	private List<MethodSignature> buildFlowRules() {

		List<MethodSignature> list = new ArrayList<MethodSignature>(2);

		{
			MethodSignature m = new MethodSignature(FLOW_TYPE, STRINGS[0],
					new String[] { ARG_CLASS_NAME });
			list.add(m);
		}

		{
			MethodSignature m = new MethodSignature(FLOW_TYPE, STRINGS[0],
					new String[] { ARG_CLASS_NAME, FLOW_PARAM });
			list.add(m);
		}

		return list;
	}

	
	private void registerReplyInterceptors(InstrumentationContext serviceContext) {

		InterceptorClassRegistryBoot.bindClass(JmsExitPoint.class.getName(), JmsExitPoint.class);

		{
			MethodMatchRule m = new MethodMatchRule(STRINGS[3], buildReplyRules());
			InterceptorBinding b = new InterceptorBinding(m, JmsExitPoint.class);
			serviceContext.getInterceptorRegistry().register(b);
		}

		{
			MethodMatchRule m = new MethodMatchRule(STRINGS[2], buildReplyRules());
			InterceptorBinding b = new InterceptorBinding(m, JmsExitPoint.class);
			serviceContext.getInterceptorRegistry().register(b);
		}

	}
	
	/**
	 * Returns three overloads of STRINGS[0] on REPLY_TYPE, each adding one argument type to the
	 * one before it: ARG_CLASS_NAME, then ARG_CLASS_NAME_B, then STRINGS[1].
	 */
	private List<MethodSignature> buildReplyRules() {

		List<MethodSignature> list = new ArrayList<MethodSignature>(2);

		{
			MethodSignature m = new MethodSignature(REPLY_TYPE, STRINGS[0],
					new String[] { ARG_CLASS_NAME });
			list.add(m);
		}

		{
			MethodSignature m = new MethodSignature(REPLY_TYPE, STRINGS[0],
					new String[] { ARG_CLASS_NAME, ARG_CLASS_NAME_B });
			list.add(m);
		}
		
		{
			MethodSignature m = new MethodSignature(REPLY_TYPE, STRINGS[0],
					new String[] { ARG_CLASS_NAME, ARG_CLASS_NAME_B, STRINGS[1] });
			list.add(m);
		}

		return list;
	}
	
	@Override
	protected String getName() {
		return STRINGS[4];
	}
	
	// decodes the class's encoded string constants
	private static char[] decodeChars(String a) {
		char[] b = a.toCharArray();
		
		// A one-character input is XORed with 90 here, and decodeString then XORs position 0 with
		// 59, so the net effect is XOR with 97 (90 ^ 59). Longer inputs pass through unchanged,
		// and an empty input gives an empty array.
		if (b.length == 1) {
			b[0] = (char) (b[0] ^ 90);
		}
		return b;
	}
	
	private static String decodeString(char[] chars) {
		
		char[] rc = chars;
		// Each char is XORed with a key chosen by its index modulo 5, cycling through 59, 93, 102,
		// 36, 90. For example, index 7 gives 7 % 5 = 2 and uses 102. The array is changed in
		// place, but toCharArray returned a copy, so the literal itself is left untouched.
		for (int i=0,l=rc.length;i<l;i++) {
			
			char c = rc[i];
			
			int mod = i % 5;
			int off;
			
			switch(mod) {
				case 0:
					off = 59;
					break;
				case 1:
					off = 93;
					break;
				case 2:
					off = 102;
					break;
				case 3:
					off = 36;
					break;
				default:
					off = 90;
			}
			
			rc[i] = (char) (c ^ off);
		}
		
		return new String(rc).intern();
	}
}
