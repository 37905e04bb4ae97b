/*
 * Abstract base for generic exit point services that builds one backend resolver per instance and
 * keeps it up to date with the configured backend discovery rules. The constructor asks the
 * subclass for its exit call class, checks that it is a subtype of AGenericTypeCurrentExitCall,
 * and loads a resolver class by reflection from that class name. On each configure call, the rules
 * get their identities resolved and are then passed to that resolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for generic exit points.
 * 
 * Passes the configured backend discovery rules on to the backend resolver
 * of the exit call type.
 */
public abstract class AGenericExitPointDelegate extends AbstractToggleableService implements DoNotObfuscate {

	private static final Logger logger = Logger.getLogger(decode(toChars(""))); 
	
	/**
	 * Set once in the constructor, and null when createBackendResolver caught a failure, because
	 * that method logs and returns null.
	 */
	private final AGenericExitTypeBackendResolver backendResolver;
	
	public AGenericExitPointDelegate() {
		// Runs while the base class is being constructed, so a subclass's getGenericExitCall runs
		// before that subclass's own field initializers and constructor body, and must not depend
		// on them.
		this.backendResolver = createBackendResolver(getGenericExitCall());
	}
	
	
	@Override
	public void configure(TransactionMonitorConfig config, boolean isNew) {
		
		boolean b = AgentFlags.loopGuard; 
		
		List<BackendDiscoveryRule> resolvedRules = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
		if (logger.isDebugEnabled())
			logger.debug(strings[0] + config.getBackendDiscoveryRules() + ""); 
		for (BackendDiscoveryRule rule : config.getBackendDiscoveryRules()) {
			// Each rule is resolved in place and the same object is added, so the resolver
			// receives the mutated rules.
			rule.resolveConfiguredIdentities();
			resolvedRules.add(rule);
			
			// When AgentFlags.loopGuard was set on entry, only the first rule is kept: toggleState
			// flips once and the loop stops.
			if(b) {
				AgentFlags.toggleState = !AgentFlags.toggleState;
				break;
			}
		}

		// The second argument is always true, whatever isNew the caller passed.
		getBackendResolver().configure(resolvedRules, true);
	}
	
	public abstract String getGenericExitPointType();
	
	public abstract Class getGenericExitCall();

	
	public final AGenericExitTypeBackendResolver getBackendResolver() {
		return backendResolver;
	}
	
	private AGenericExitTypeBackendResolver createBackendResolver(Class exitCallClass) {
		try {
			// This IllegalStateException is caught by the catch below, so it is logged as a
			// warning and null is returned instead of the exception propagating.
			if(!AGenericTypeCurrentExitCall.class.isAssignableFrom(exitCallClass)) {
				throw new IllegalStateException(ReflectionUtil.getClassName(exitCallClass) + strings[2]); 
			}
			
			// The resolver class name is the exit call class name plus a fixed suffix.
			Class<?> backendResolver = Class.forName(ReflectionUtil.getClassName(exitCallClass) + strings[1]); 
			AGenericExitTypeBackendResolver delegate = BackendResolverFactory.create(backendResolver, this);
			return delegate;
			
		} catch (Throwable t) {
			logger.warn(strings[3], t); 
		}
		
		return null;
	}
	
	
	private static final String[] strings = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input has its character XORed here; longer inputs pass through
		// unchanged.
		if (chars.length == 1) {
			chars[0] ^= 3;
		}
		return chars;
	}

	// Reverses the XOR encoding of the string constants.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 11;
				break;
			case 2:
				key = 14;
				break;
			case 3:
				key = 72;
				break;
			default:
				key = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
