/*
 * Resolves the backend identity, label and display name of a web-service exit call from a
 * CallContext and the configured backend discovery rules. The static applyRules stores one
 * ExitCallConfig and a derived flag, and every instance reads them. buildExitCall2 labels the
 * current TransactionRecord. Under default naming it takes the first rule; otherwise it picks a
 * rule with selectExitPoint and buildKey and keeps it in matchedBackend.
 * buildIdentifyingProperties and buildDisplayName then depend on that field, so when default
 * naming is off buildExitCall2 must run first on the same instance. Subclasses supply the vendor
 * name through getDefaultName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseExitCallResolver extends AbstractExitCall {
	
	/**
	 * Constant strings built once at class load and read by index below as property names, log
	 * prefixes and exception text; several indexes are shared between methods.
	 */
	private static final String[] decodedStrings =  {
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
	};
	private static final Logger logger =
			Logger.getLogger(decodeString(decodeChars("")));
	/**
	 * Shared by all instances and starts as the processor default until applyRules replaces it;
	 * volatile so that a rule update made on one thread is seen by threads building exit calls.
	 */
	private static volatile ExitCallConfig exitCallPolicy = AbstractExitCallProcessor.defaultConfig;
	/**
	 * Derived from exitCallPolicy and recomputed each time applyRules runs.
	 */
	private static volatile boolean identityOptionUsed = false;
	/**
	 * Set by the two-argument constructor; every name, URL and value lookup below reads it.
	 */
	CallContext exitCallInfo = null;
	/**
	 * Assigned only by buildExitCall2 on the rule-matching path; stays null under default naming.
	 */
	private BackendDiscoveryRule matchedBackend = null;
	String resolvedName = null;
	
	/**
	 * Identity names matched against the unique properties when building a display name.
	 */
    private static final String[] identityNames = new String[] {decodeString(decodeChars("")),
		WebServiceExitCallConstants.SERVICE_NAME.name(),
		WebServiceExitCallConstants.OPERATION_NAME.name(),
		WebServiceExitCallConstants.SOAP_ACTION.name(),
		WebServiceExitCallConstants.VENDOR_NAME.name(),
		WebServiceExitCallConstants.TRANSPORT_URL.name(),
	};
    
	/**
	 * One slot per entry of identityNames, in the same order, passed with them to the inherited
	 * buildDisplayName overload.
	 */
	private static final String[] resolvedValues= new String[identityNames.length];

	public BaseExitCallResolver() {
	}
	
	/* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCall#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Delegates to the shared config, so a call to applyRules changes enablement for every
        // instance at once.
        return exitCallPolicy.isEnabled();
    }

	/**
	 * Check if a rule uses the tracked identity in a condition or an enabled option
	 */
	public static boolean isIdentityOptionUsed() {
		return identityOptionUsed;
	}

    /**
     * Swaps in a new config whose third argument is the result of matching the rules against the
     * web-service exit call definition.
     */
    public static void applyRules(List<BackendDiscoveryRule> backendDiscoveryRules, boolean enableAutoBTDiscovery) {
    	exitCallPolicy = new ExitCallConfig(
            enableAutoBTDiscovery, 
            backendDiscoveryRules,
            matchesSingle(backendDiscoveryRules, ExitCallDefinitions.getWebServiceConfig()));
    	
    	// Must follow the assignment above, because checkIdentityOptionUsed reads exitCallPolicy
    	// rather than the parameters.
    	identityOptionUsed = checkIdentityOptionUsed();
    }
    
    /**
     * Check if the tracked identity is used by any configured rule
     */
    private static boolean checkIdentityOptionUsed() {
    	boolean identityOptionUsed = false;
		
		// Under default naming no rule is scanned and the flag stays false.
		if (!exitCallPolicy.useDefaultNaming()) {
			for (BackendDiscoveryRule autoDiscoveryRule : exitCallPolicy.getRules()) {
				
				// A rule with no conditions goes straight to its identity options.
				if (autoDiscoveryRule.getDiscoveryConditions() != null) {
					BackendDiscoveryCondition[] conditions =
						autoDiscoveryRule.getDiscoveryConditions();

					for (BackendDiscoveryCondition condition : conditions) {
						// decodedStrings[4] is the same property name that getRuntimeValue maps to
						// getThirdValue.
						if (condition.getIdentityName().equals(decodedStrings[4])) {												
							identityOptionUsed = true;
							break;
						}
					}
				}
				
				// Options are checked only when no condition matched, and only enabled options
				// count.
				if (!identityOptionUsed) {
					BackendIdentityOption[] identityOptions =
						autoDiscoveryRule.getIdentityOptions();
					for (BackendIdentityOption option : identityOptions) {
						if (option.isEnabled() && option.getName().equals(decodedStrings[4])) {
							identityOptionUsed = true;
							break;
						}
					}
				}
    			// Stops at the first rule that uses the name; with rules A (no use) and B (an
    			// enabled matching option), the scan ends after B and returns true.
    			if (identityOptionUsed) {
    				break;
    			}
			}
		}
    	
		return identityOptionUsed;
    }
	
	/**
	 * Create a new BaseExitCallResolver with the required information
	 */
	public BaseExitCallResolver(MethodExecutionEnvironment methodEnv, CallContext callContext) {
		super(methodEnv);
		this.exitCallInfo = callContext;
	}
	
	public CallContext getExitCallInfo() {
		return exitCallInfo;
	}

	/* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCall#buildExitCall()
     */
    @Override
    public ExitCallIdentity buildExitCall2() {
    	// The current exit call state from the service singleton; the label and the chosen rule
    	// are written onto it.
    	TransactionRecord txRecord = TransactionMonitorService3.getInstance().getCurrentExitCallState();
		
		// Prefers the transport URL; if it is empty, the service name is joined to the vendor
		// name, e.g. "Svc" and "Vendor" give "SvcVendor".
		resolvedName = this.exitCallInfo.getTransportUrl();
		if(StringUtils.isEmpty(resolvedName)) {
			resolvedName = this.exitCallInfo.getServiceName() + getDefaultName();
		}
		txRecord.setLabel(resolvedName);
		
		// With no rules it warns with the exit point type and returns null, after the label has
		// already been set.
		if(exitCallPolicy.getRules() == null || exitCallPolicy.getRules().isEmpty()) {
			logger.warn(decodedStrings[3] + txRecord.getExitPointType().name());
			return null;
		}
		
		// With the default rule policy, just use the first rule
		if (exitCallPolicy.useDefaultNaming()) {
			txRecord.setSpan(exitCallPolicy.getRules().get(0));
			return buildExitCallInfo(resolvedName);
		}
		
		// We have rules so find the one that we match
		
		String[] identities = new String[ExitCallDefinitions.getWebServiceConfig().getIdentityMatchers().length];
		
		// The same identities array is handed to selectExitPoint and then to buildKey.
		this.matchedBackend = selectExitPoint(exitCallPolicy.getRules(), identities, txRecord, environment.getInvokedObject());
		
		// Resolve the backend name from the matched rule
		this.resolvedName = buildKey(matchedBackend, identities, txRecord, environment.getInvokedObject());

		// Records the chosen rule on the transaction record, as the default-naming branch does
		// with the first rule.
		txRecord.setSpan(matchedBackend);
		
		return buildExitCallInfo(this.resolvedName);
    }
    
	/**
     * {@inheritDoc}
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }
	
	/**
	 * Get the value of the object specified by the Exit Call Property.
	 */
	public String getRuntimeValue(ExitCallProperty prop,
			TransactionRecord txRecord, Object invokedObject) {
		
		// Dispatches on the rule property name: service name, transport URL and vendor name fall
		// back to decodedStrings[8] when empty, the third and fourth values are returned as they
		// are, and any other name is logged at debug level and raises IllegalStateException.
		if (prop.getName().equals(decodedStrings[7])) {
			String name = this.exitCallInfo.getServiceName();
			if (!StringUtils.isEmpty(name)) {
				return name;
			} else {
				return decodedStrings[8];
			}
		} else if (prop.getName().equals(decodedStrings[10])) {
			String name = this.exitCallInfo.getTransportUrl();
			if (!StringUtils.isEmpty(name)) {
				return name;
			} else {
				return decodedStrings[8];
			}
		} else if (prop.getName().equals(decodedStrings[6])) {
			if (!StringUtils.isEmpty(getDefaultName())) {
				return getDefaultName();
			} else {
				return decodedStrings[8];
			}
		} else if (prop.getName().equals(decodedStrings[4])) {
			// No fallback here, so a context that returns null for this value yields null.
			return this.exitCallInfo.getThirdValue();
		} else if (prop.getName().equals(decodedStrings[12])) {
			return this.exitCallInfo.getFourthValue();
		} else {
			logger.debug(decodedStrings[5] + prop.getName());
			throw new IllegalStateException(decodedStrings[11] + prop.getName() + decodedStrings[9]);
		}
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, String> buildIdentifyingProperties(TransactionRecord txRecord) throws Exception {		
    	
    	// Default naming bypasses rules and builds the map from the call context alone.
    	if (exitCallPolicy.useDefaultNaming()) {
    		return buildDefaultProperties();
    	}
    	
    	Map<String, String> map = null;
    	if (this.matchedBackend != null) {
    		if (logger.isDebugEnabled()) {
    			logger.debug(decodedStrings[2] + matchedBackend.getName() + decodedStrings[1]);
    		}
    		
    		// A fresh identities array, not the one filled in buildExitCall2, is passed to
    		// collectProperties.
    		String[] identities = new String[ExitCallDefinitions.getWebServiceConfig().getIdentityMatchers().length];
    		map = collectProperties(identities, matchedBackend, txRecord, environment.getInvokedObject());
    	} else {
    		// Reached when buildExitCall2 matched no rule on this instance or was not called
    		// first.
    		throw new IllegalStateException(decodedStrings[0]);
    	}
    	
    	return map;
    }
    
    /**
     * Identifying properties when the default rule policy is active
     */
    protected Map<String,String> buildDefaultProperties() throws Exception {

		// Holds exactly one entry: the first non-empty value among service name (cut to 50),
		// transport URL (cut to 100) and vendor name (cut to 50). For example, an empty service
		// name and a non-empty URL give one TRANSPORT_URL entry.
		Map<String,String> identifyingProperties = new HashMap<String,String>();
		
		// Use the Service Name if defined
		String serviceName = this.exitCallInfo.getServiceName();
		if (!StringUtils.isEmpty(serviceName)) {
			identifyingProperties.put(ConfigKeys.keyFor(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME), StringUtils.truncate(serviceName, 50));
			return identifyingProperties;
		}

		// Use the Transport URL if defined
		String transportURL = this.exitCallInfo.getTransportUrl();
		if (!StringUtils.isEmpty(transportURL)) {
			identifyingProperties.put(ConfigKeys.keyFor(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL), StringUtils.truncate(transportURL, 100));
			return identifyingProperties;
		}

		// Otherwise fall back to the vendor
		identifyingProperties.put(ConfigKeys.keyFor(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME), StringUtils.truncate(getDefaultName(), 50));

		return identifyingProperties;
	}

	/* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCall#buildDisplayName(java.util.Map, java.util.Map)
     */
    @Override
    protected String buildDisplayName(Map<String, String> uniqueProps, Map<String, String> nonUniqueProps) {

		String intermediaryName = null;

		// Returns null when default naming is off and no rule was matched.
		if (exitCallPolicy.useDefaultNaming()) {
			return resolveDefaultDisplayName(uniqueProps, nonUniqueProps);
		} else if (this.matchedBackend != null) {
    		// With no unique properties, the matched rule's own name is the display name.
    		if (uniqueProps == null || uniqueProps.isEmpty()) {
    			// Match is present, so just return that
    			intermediaryName = matchedBackend.getName();    		
    		} else {
    			intermediaryName = buildDisplayName(identityNames, resolvedValues, uniqueProps, matchedBackend);
    		}	
    	}
    	return intermediaryName;
    }

    /**
     * Resolve a display name from unique properties without a rule match
     */
    private String resolveDefaultDisplayName(Map<String, String> uniqueProps, Map<String, String> nonUniqueProps) {
		String name = null;
		// Reads the same keys, in the same order, that buildDefaultProperties writes, so the name
		// follows whichever entry was stored.
		name = uniqueProps.get(ConfigKeys.keyFor(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
		if (StringUtils.isEmpty(name)) {
			name = uniqueProps.get(ConfigKeys.keyFor(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
			if (StringUtils.isEmpty(name)) {
				name = getDefaultName();
			}
		}
		
		return name;
	}
    
	/**
	 * Get the vendor's name
	 */
    protected abstract String getDefaultName();

/**
 * A one-character input is first XORed with 0x71; longer input is returned unchanged for
 * decodeString.
 */
private static char[] decodeChars(String text) {
	char[] chars = text.toCharArray();
	if (chars.length == 1) {
		chars[0] ^= 0x71;
	}
	return chars;
}
/**
 * XORs each character with a five-character key chosen by i % 5 (index 7 uses key position 2),
 * then interns the result.
 */
private static String decodeString(char[] chars) {
	for(int i = 0, length = chars.length; i < length; i++) {
		chars[i] ^= "\u0013GKBq".charAt(i % 5);
	}
	return new String(chars).intern();
}
}
