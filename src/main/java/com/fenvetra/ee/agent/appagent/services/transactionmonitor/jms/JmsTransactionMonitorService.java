/*
 * Sets up JMS transaction monitoring. start stores the instrumentation context and then registers,
 * in this order: method-signature bindings, name-list bindings, a fast entry-marker interceptor
 * instance and error-detection bindings. Almost every binding routes to JmsExitCallInterceptor,
 * using signature lists produced by the private build helpers; the error bindings route to
 * ErrorDetectionRule instead. init initialises a JmsLegacyMonitor held in a field and subscribes
 * this object to changes of CONFIG_PROPERTY_NAME, whose value is split into the static parsedNames
 * set that getParsedNames exposes. configure maps backend discovery rules to
 * ControllerConstants.JMS_EXIT_TYPE and passes them to JmsExitCall.configure2.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorDetectionRule;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class JmsTransactionMonitorService extends AbstractToggleableService implements ExitPointDiscoverer, ServicePropertyListener {
	/**
	 * Constants are decoded during class initialization. METHOD_NAMES is declared at the bottom
	 * but is also static, so it is filled before any instance method indexes it.
	 */
	private static final Logger LOGGER = Logger.getLogger(decodeString(decodeChars("")));
	
	public static final String CONFIG_PROPERTY_NAME = decodeString(decodeChars(""));
	
	public final static String SERVICE_NAME = decodeString(decodeChars(""));
	
	public static final String PARAM_TYPE = decodeString(decodeChars(""));
	public static final String ARG_NAME_ALT = decodeString(decodeChars(""));
	public static final String ARG_NAME_LAST = decodeString(decodeChars(""));
	
	public static final String JMS_CLASS_TYPE = decodeString(decodeChars(""));
	public static final String JMS_INTERFACE_NAME = decodeString(decodeChars(""));
	public static final String JMS_LISTENER_NAMES = decodeString(decodeChars(""));
	public static final String ERROR_TYPE_NAMES = decodeString(decodeChars(""));
	
	public static final String SEND_METHOD = decodeString(decodeChars(""));
	public static final String RETURN_TYPE = decodeString(decodeChars(""));
	public static final String RECEIVE_METHOD = decodeString(decodeChars(""));
	public static final String QUEUE_METHOD = decodeString(decodeChars(""));
	
	public static final String CONNECTION_ARG = decodeString(decodeChars(""));
	
	/**
	 * Null until start assigns it. Every register method reads this field, so none of them may run
	 * before start.
	 */
	private InstrumentationContext serviceContext;

	
	@Override
	public void configure(TransactionMonitorConfig config, boolean debugMode) {
		
		// Works like the legacy configure, but uses JMS_EXIT_TYPE and the destination property
		// mapping, and hands the list to JmsExitCall. The list holds the same rule objects that
		// were remapped.
		List<BackendDiscoveryRule> list = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
		
		for (BackendDiscoveryRule r : config.getBackendDiscoveryRules()) {
			r.applyPropertyMapping(ControllerConstants.JMS_EXIT_TYPE, ExitCallDefinitions.jmsDestinationProperties);
			list.add(r);
		}

		JmsExitCall.configure2(list, debugMode);
	}

	/**
	 * Created together with each instance of this service and initialised in init with the same
	 * config and manager.
	 */
	private JmsLegacyMonitor legacyService = new JmsLegacyMonitor();
	
	@Override
	public void init(ConfigData config, IConfigManager cm) {
		
		// The legacy service is initialised before this object registers as a property listener.
		legacyService.init(config, cm);
		
		// listen for changes of the configured property
		cm.registerConfigPropertyChangeListener(METHOD_NAMES[11], CONFIG_PROPERTY_NAME, this);
	}
	

	
	@Override
	protected String getName() {
		return SERVICE_NAME;
	}

	@Override
	public void start(InstrumentationContext serviceContext, SnapshotManager snapshotContext) {
		
		// Assigned first, because each register call below reads serviceContext.
		this.serviceContext = serviceContext;
		
		// Method-signature bindings are registered before name-list bindings. Both paths bind
		// JmsExitCallInterceptor in the class registry before using it.
		this.registerProducerRules();
		
		this.registerListenerRules();
		
		this.registerFastInterceptors();
		
		this.registerErrorRules();
	}
  
	private void registerFastInterceptors() {
		// Registers an interceptor instance rather than a class. Each call to start creates a new
		// JmsEntryMarkerInterceptor.
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JmsEntryMarkerInterceptor());
	}
	
	private void registerErrorRules() {
		
		// The three targets METHOD_NAMES[12] to [14] use the same INLIST match on
		// ERROR_TYPE_NAMES. Each target gets its own StringMatch and its own ErrorDetectionRule
		// binding.
		ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[12], new StringMatch(StringMatchType.INLIST, ERROR_TYPE_NAMES));
		InterceptorBinding b = new InterceptorBinding(a, ErrorDetectionRule.class);
		serviceContext.getInterceptorRegistry().register(b);
		
		ClassMatchRule2 f = new ClassMatchRule2(METHOD_NAMES[13], new StringMatch(StringMatchType.INLIST, ERROR_TYPE_NAMES));
		InterceptorBinding g = new InterceptorBinding(f, ErrorDetectionRule.class);
		serviceContext.getInterceptorRegistry().register(g);
		
		ClassMatchRule2 i = new ClassMatchRule2(METHOD_NAMES[14], new StringMatch(StringMatchType.INLIST, ERROR_TYPE_NAMES));
		InterceptorBinding j = new InterceptorBinding(i, ErrorDetectionRule.class);
		serviceContext.getInterceptorRegistry().register(j);
	}
	
	/**
	 * Registers four ClassMatchRule2 bindings on METHOD_NAMES[7] to [10] and one MethodMatchRule
	 * on METHOD_NAMES[6]. All five use an INLIST match on JMS_LISTENER_NAMES and route to
	 * JmsExitCallInterceptor.
	 */
	private void registerListenerRules() {

		InterceptorClassRegistryBoot.bindClass(JmsExitCallInterceptor.class.getName(), JmsExitCallInterceptor.class);
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[7], new StringMatch(StringMatchType.INLIST, JMS_LISTENER_NAMES));
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[8], new StringMatch(StringMatchType.INLIST, JMS_LISTENER_NAMES));
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 c = new ClassMatchRule2(METHOD_NAMES[9], new StringMatch(StringMatchType.INLIST, JMS_LISTENER_NAMES));
			InterceptorBinding d = new InterceptorBinding(c, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(d);	
		}

		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[10], new StringMatch(StringMatchType.INLIST, JMS_LISTENER_NAMES));
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			MethodMatchRule a = new MethodMatchRule(METHOD_NAMES[6], new StringMatch(StringMatchType.INLIST, JMS_LISTENER_NAMES));
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
	}

	@Override
	public void reset() {
		// Always throws, so this service cannot be reset through this method.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Registers nineteen bindings, all routed to JmsExitCallInterceptor. Most signature lists go
	 * to three targets: ClassMatchRule2 on METHOD_NAMES[5] and [4], and MethodMatchRule on [0].
	 * Additional bindings cover [2], [3] and [1], and two variants on [5] carry the extra
	 * connection parameter.
	 */
	private void registerProducerRules() {
		
		// the producer's and the consumer's calls are both JmsExitCallInterceptor's (send: exit call; receive: its correlation)
		InterceptorClassRegistryBoot.bindClass(JmsExitCallInterceptor.class.getName(), JmsExitCallInterceptor.class);

		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[5], buildSenderRules());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[4], buildSenderRules());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			MethodMatchRule a = new MethodMatchRule(METHOD_NAMES[0], buildSenderRules());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			// applyCaptureFlag modifies the list it receives, so a new list is built here. This
			// keeps the sender lists used by the earlier bindings without CONNECTION_ARG.
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[5], applyCaptureFlag(buildSenderRules()));
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[5], applyCaptureFlag(buildConsumerRules()));
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		{
			// Only the short SEND_METHOD and RETURN_TYPE form is bound on METHOD_NAMES[2].
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[2], buildSingleRule());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[5], buildConsumerRules());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[4], buildConsumerRules());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			MethodMatchRule a = new MethodMatchRule(METHOD_NAMES[0], buildConsumerRules());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[5], buildSessionRules()); 
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[4], buildSessionRules());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			MethodMatchRule a = new MethodMatchRule(METHOD_NAMES[0], buildSessionRules()); 
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[5], buildListenerRules()); 
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[4], buildListenerRules());
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			MethodMatchRule a = new MethodMatchRule(METHOD_NAMES[0], buildListenerRules()); 
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			// METHOD_NAMES[3] receives only the session and listener signature lists, both as
			// class-match rules.
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[3], buildSessionRules()); 
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[3], buildListenerRules()); 
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[1], buildSenderRules()); 
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
		
		{
			// METHOD_NAMES[1] pairs the sender forms with the QUEUE_METHOD consumer forms instead
			// of the SEND_METHOD forms.
			ClassMatchRule2 a = new ClassMatchRule2(METHOD_NAMES[1], buildConsumerAltRules()); 
			InterceptorBinding b = new InterceptorBinding(a, JmsExitCallInterceptor.class);
			serviceContext.getInterceptorRegistry().register(b);	
		}
	}


	/**
	 * Changes the given list in place and returns it. Each signature gains CONNECTION_ARG as one
	 * more parameter type; for example, buildSenderRules' two signatures go from one and four
	 * added types to two and five.
	 */
	private List<MethodSignature> applyCaptureFlag(List<MethodSignature> list) {
		
		for (int n=0;n<list.size();n++) {
			MethodSignature m = list.get(n);
			m.addParameterType(CONNECTION_ARG);
		}
		
		return list;
	}


	
	
	/**
	 * Returns two signatures on JMS_INTERFACE_NAME. The long form has five types: SEND_METHOD,
	 * RETURN_TYPE, ARG_NAME_ALT twice and ARG_NAME_LAST. The short form has only SEND_METHOD and
	 * RETURN_TYPE.
	 */
	private List<MethodSignature> buildConsumerRules() {
		List<MethodSignature> list = new ArrayList<MethodSignature>(2);
		
		MethodSignature m1 = new MethodSignature(JMS_INTERFACE_NAME, JMS_CLASS_TYPE);
		m1.addParameterType(SEND_METHOD);
		m1.addParameterType(RETURN_TYPE);
		m1.addParameterType(ARG_NAME_ALT);
		m1.addParameterType(ARG_NAME_ALT);
		m1.addParameterType(ARG_NAME_LAST);
		list.add(m1);
		
		MethodSignature m2 = new MethodSignature(JMS_INTERFACE_NAME, JMS_CLASS_TYPE);
		m2.addParameterType(SEND_METHOD);
		m2.addParameterType(RETURN_TYPE);
		list.add(m2);
		
		return list;
	}
	
	/**
	 * Same shape as buildConsumerRules, with QUEUE_METHOD in place of SEND_METHOD as the first
	 * parameter type.
	 */
	private List<MethodSignature> buildConsumerAltRules() {
		List<MethodSignature> list = new ArrayList<MethodSignature>(2);
		
		MethodSignature m1 = new MethodSignature(JMS_INTERFACE_NAME, JMS_CLASS_TYPE);
		m1.addParameterType(QUEUE_METHOD);
		m1.addParameterType(RETURN_TYPE);
		m1.addParameterType(ARG_NAME_ALT);
		m1.addParameterType(ARG_NAME_ALT);
		m1.addParameterType(ARG_NAME_LAST);
		list.add(m1);
		
		MethodSignature m2 = new MethodSignature(JMS_INTERFACE_NAME, JMS_CLASS_TYPE);
		m2.addParameterType(QUEUE_METHOD);
		m2.addParameterType(RETURN_TYPE);
		list.add(m2);
		
		return list;
	}
	
	
	/**
	 * Same shape as buildConsumerRules, but declared on PARAM_TYPE and starting with
	 * RECEIVE_METHOD.
	 */
	private List<MethodSignature> buildListenerRules() {
		List<MethodSignature> list = new ArrayList<MethodSignature>(2);
		
		MethodSignature m1 = new MethodSignature(PARAM_TYPE, JMS_CLASS_TYPE);
		m1.addParameterType(RECEIVE_METHOD);
		m1.addParameterType(RETURN_TYPE);
		m1.addParameterType(ARG_NAME_ALT);
		m1.addParameterType(ARG_NAME_ALT);
		m1.addParameterType(ARG_NAME_LAST);
		list.add(m1);
		
		MethodSignature m2 = new MethodSignature(PARAM_TYPE, JMS_CLASS_TYPE);
		m2.addParameterType(RECEIVE_METHOD);
		m2.addParameterType(RETURN_TYPE);
		list.add(m2);
		
		return list;
	}
	
	/**
	 * Holds only the short two-type form from buildConsumerRules, so the list is sized to one.
	 */
	private List<MethodSignature> buildSingleRule() {
		List<MethodSignature> list = new ArrayList<MethodSignature>(1);
		
		MethodSignature m1 = new MethodSignature(JMS_INTERFACE_NAME, JMS_CLASS_TYPE);
		m1.addParameterType(SEND_METHOD);
		m1.addParameterType(RETURN_TYPE);

		list.add(m1);
		
		return list;
	}
	
		
	/**
	 * Sender forms differ from the consumer forms by having no leading method type. One form is
	 * RETURN_TYPE alone; the other is RETURN_TYPE followed by ARG_NAME_ALT twice and
	 * ARG_NAME_LAST.
	 */
	private List<MethodSignature> buildSenderRules() {
		List<MethodSignature> list = new ArrayList<MethodSignature>(2);
		
		MethodSignature m1 = new MethodSignature(JMS_INTERFACE_NAME, JMS_CLASS_TYPE);
		m1.addParameterType(RETURN_TYPE);
		list.add(m1);
		
		MethodSignature m2 = new MethodSignature(JMS_INTERFACE_NAME, JMS_CLASS_TYPE);
		m2.addParameterType(RETURN_TYPE);
		m2.addParameterType(ARG_NAME_ALT);
		m2.addParameterType(ARG_NAME_ALT);
		m2.addParameterType(ARG_NAME_LAST);
		list.add(m2);
		
		return list;
	}
	
	/**
	 * Same two forms as buildSenderRules, declared on PARAM_TYPE instead of JMS_INTERFACE_NAME.
	 */
	private List<MethodSignature> buildSessionRules() {
		List<MethodSignature> list = new ArrayList<MethodSignature>(2);
		
		MethodSignature m1 = new MethodSignature(PARAM_TYPE, JMS_CLASS_TYPE);
		m1.addParameterType(RETURN_TYPE);
		list.add(m1);
		
		MethodSignature m2 = new MethodSignature(PARAM_TYPE, JMS_CLASS_TYPE);
		m2.addParameterType(RETURN_TYPE);
		m2.addParameterType(ARG_NAME_ALT);
		m2.addParameterType(ARG_NAME_ALT);
		m2.addParameterType(ARG_NAME_LAST);
		list.add(m2);
		
		return list;
	}
	
	
	
	/**
	 * The field is static, so all instances share one set, and volatile, so readers on other
	 * threads see a newly assigned set without locking. It starts empty, so readers get an empty
	 * set until the first change arrives.
	 */
	private static volatile Set<String> parsedNames = Collections.emptySet();
	
	@Override
	public void servicePropertyChanged(String provider, String property, String value) {
		
		// Changes to other properties are ignored. A matching change replaces the whole set
		// reference, so a reader sees either the old set or the new one, never a mix. A null
		// property name throws NullPointerException.
		if (property.equals(CONFIG_PROPERTY_NAME)) {
			
			parsedNames = StringUtils.splitToSet(value);
		}
			
	}
	
	public static Set<String> getParsedNames() {
		return parsedNames;
	}
	
	
	/**
	 * All fifteen slots are used: 0 to 5 for the method-signature bindings, 6 to 10 for the
	 * name-list bindings, 11 as the provider passed in init, and 12 to 14 for the error bindings.
	 */
	private static final String METHOD_NAMES[] = new String[] {
		  decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};
	
	// decodes the class's encoded string constants
	private static char[] decodeChars(String a) {
		char[] b = a.toCharArray();
		
		// A one-character input is XORed with 80 here, then XORed with 74 at position 0 below, for
		// a net XOR of 26 (80 ^ 74). Other lengths are returned unchanged.
		if (b.length == 1) {
			b[0] = (char) (b[0] ^ 80);
		}
		return b;
	}
	
	private static String decodeString(char[] chars) {
		
		char[] rc = chars;
		// Each char is XORed with a key chosen by its index modulo 5, cycling through 74, 69, 13,
		// 82, 80. For example, index 9 gives 9 % 5 = 4 and uses 80.
		for (int i=0,l=rc.length;i<l;i++) {
			
			char c = rc[i];
			
			int mod = i % 5;
			int off;
			
			switch(mod) {
				case 0:
					off = 74;
					break;
				case 1:
					off = 69;
					break;
				case 2:
					off = 13;
					break;
				case 3:
					off = 82;
					break;
				default:
					off = 80;
			}
			
			rc[i] = (char) (c ^ off);
		}
		
		// Interning makes any two constants that decode to equal text the same instance.
		return new String(rc).intern();
	}
	
}
