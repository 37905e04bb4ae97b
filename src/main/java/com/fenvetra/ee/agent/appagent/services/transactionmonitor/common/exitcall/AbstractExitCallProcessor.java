package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for exit call processors, which resolve the backend of an exit call
 * either from the configured discovery rules or from the identifying properties
 * provided by the subclass.
 */
public abstract class AbstractExitCallProcessor implements ExitCallBackendInfo {

    // Empty string, also the encoded source of the internal strings
    private static final String emptyString = "";

    protected static final Logger logger;

    protected volatile ExitCallConfig config = defaultConfig;

    public final static String nullMarker = decodeString(decodeChars(emptyString));

    public final static ExitCallConfig defaultConfig = new ExitCallConfig();

	/**
	 * Backend definition for this processor (if any).
	 */
	private final BackendDiscoveryRule exitPoint;


	/**
	 * Backend cache used to store exit point and name details.
	 */
	private static ExitCallRegistry cache;


	/**
	 * Agent context, holding the store of cached values.
	 */
	private final TransactionMonitor context;


    /**
     * Internal storage of String properties.
     */
    protected String[] cachedValues=null;






    /**
     * Returns key used for cached values.
     * @return Cache key, or null if values are not cached
     */
    public String getCacheKey() {
        return null;
    }



    /**
     * Backend definition for this processor, when applicable.
     * @return BackendDiscoveryRule or null
     */
	protected BackendDiscoveryRule getExitPoint() {
		return exitPoint;
	}


    /**
     * Default constructor, using default agent context.
     */
    protected AbstractExitCallProcessor() {
        this(TransactionMonitorService3.getTransactionMonitor(), null);
    }




	/**
	 * Constructor taking a BackendDiscoveryRule.
	 * @param exitPoint BackendDiscoveryRule
	 */
	protected AbstractExitCallProcessor(BackendDiscoveryRule exitPoint) {
        this(TransactionMonitorService3.getTransactionMonitor(), exitPoint);
	}


    /**
     * Constructor taking an agent context and a backend definition.
     * @param context Agent context
     * @param exitPoint BackendDiscoveryRule or null
     */
    public AbstractExitCallProcessor(TransactionMonitor context, BackendDiscoveryRule exitPoint) {
        this.context = context;
		this.exitPoint = exitPoint;
    }




    /**
     * Allows ExitCallProcessors to be configured dynamically.
     * @param config Discovery rules
     * @param exposed Flag passed to the new configuration
     */
    public void configure(List<BackendDiscoveryRule> config, boolean exposed) {
        this.config = new ExitCallConfig(exposed, config, matchesSingle(config, exitPoint));
    }



    /**
     * Creates a new String array, which can be used to cache
     * values; each index corresponds to the index in the array
     * of predefined matching properties on the backend (without a backend
     * definition, on the longest of the configured rules).
     * @return String[]
     */
    public String[] newValueArray() {
		if (exitPoint != null)
			return new String[exitPoint.getIdentityMatchers().length];
		int size = 0;
		if (config.getRules() != null)
			for (BackendDiscoveryRule rule : config.getRules())
				size = Math.max(size, rule.getIdentityMatchers().length);
		return new String[size];
	}


    /**
     * Cache key for the exit call, used when the default definition is active.
     * @param txRecord Transaction record
     * @param thisObj Instance
     * @return Cache key or null
     */
    public abstract String getOldFashionedCacheKey(TransactionRecord txRecord, Object thisObj);


    /**
     * Default implementation does nothing.
     * @return Always true
     */
    public boolean isEnabled() {
        return true;
    }



    /**
     * Resolves the backend for the given key. Cached resolutions are used when
     * available; otherwise the identifying properties are collected and a new
     * ExitCallInfo is set on the transaction record and registered.
     *
     * @param thisObj Instance
     * @param clazzName Class name
     * @param methodName Method name
     * @param paramValues Method arguments
     * @param exception Throwable, if present
     * @param returnVal Return value, if present
     * @param txRecord Transaction record
     * @param key Unique key for the exit call; nothing is done if empty
     */
    public void processExitCall(Object thisObj, String clazzName, String methodName,
                                Object[] paramValues, Throwable exception, Object returnVal,
                                TransactionRecord txRecord, String key) {
        Map<String, String> ids;
        ExitCallInfo exitCallInfo;
		if(StringUtils.isEmpty(key))
            return;

		Level effectiveLevel = logger.getEffectiveLevel();
		boolean debugEnabled = Level.DEBUG.isGreaterOrEqual(effectiveLevel);
        boolean traceEnabled = Level.TRACE.isGreaterOrEqual(effectiveLevel);

        ExitCallRegistry cache = getCache();

        if (traceEnabled)
            logger.trace(decodedStrings[29] + key);

        try {
            AbstractExitPointComponent cachedBackend = cache.getResolutionByName(key);
            if (traceEnabled)
                logger.trace(decodedStrings[26] + cachedBackend + "");

            if (cachedBackend != null) {
                if (logger.isDebugEnabled())
                    logger.debug(decodedStrings[25] + key + decodedStrings[24] + cachedBackend);

				txRecord.setToComponentId(cachedBackend.getComponentString());

                // store the name details
                txRecord.setName(cachedBackend.getDisplayName());
                txRecord.setQualified(cachedBackend.isActive());
                return;
            } else {
                AbstractExitPointComponent cachedResolvedCall = cache.getResolutionByKey(key);
                if (traceEnabled)
                    logger.trace(decodedStrings[28] + cachedResolvedCall + "");

                if (cachedResolvedCall != null) {
					// the exit call is bound to the backend the controller resolved it to: its id is the call's name
					txRecord.setName(cachedResolvedCall.getComponentString());
					txRecord.setDetail(cachedResolvedCall.getComponentString());
                    return;
                }
            }

			ids = resolveProperties(thisObj, clazzName, methodName, paramValues, exception, returnVal, txRecord);

			Map<String, String> defaults = getDefaultProperties(thisObj, clazzName, methodName, paramValues, exception, returnVal, txRecord);

            if (debugEnabled)
                logger.debug(decodedStrings[19] + ids);

            if (ids == null) {
                if (logger.isInfoEnabled())
                    logger.info(decodedStrings[23]);
                if (debugEnabled)
                    logger.debug(decodedStrings[23]);
                return;
            }

            // generate display name
            String displayName = generateDisplayName(thisObj,
                                                     clazzName,
                                                     methodName,
                                                     paramValues,
                                                     exception,
                                                     returnVal,
                                                     txRecord,
                                                     ids,
                                                     CollectionUtils2.newMap());

            if (debugEnabled)
                logger.debug(decodedStrings[30] + displayName);

            exitCallInfo = new ExitCallInfo(getExitPointType(), ids, defaults);
            exitCallInfo.setDisplayName(displayName);
            exitCallInfo.setExitPointSubtype(getExitPointSubtype());

            cachedBackend = cache.getCachedResolution(exitCallInfo);

            if (cachedBackend != null && cachedBackend.getName() != null) {

                logger.info(decodedStrings[21] + key + decodedStrings[20] + cachedBackend.getName());
                cache.putResolutionByName(key, cachedBackend);

				txRecord.setToComponentId(cachedBackend.getComponentString());

                // store the name details
                txRecord.setName(cachedBackend.getDisplayName());
                txRecord.setQualified(cachedBackend.isActive());
                return;
            }

            AbstractExitPointComponent resolvedCall = cache.getResolvedCall(exitCallInfo);

            if (resolvedCall != null && resolvedCall.getComponent() != null) {
                logger.info(decodedStrings[31]+ key + decodedStrings[22] + resolvedCall);
                cache.putResolutionByKey(key, resolvedCall);
				txRecord.setName(resolvedCall.getComponentString());
				txRecord.setDetail(resolvedCall.getComponentString());
                return;
            }

            if(debugEnabled)
                logger.debug(decodedStrings[18] + exitCallInfo + "");

            // set on the transaction record
			txRecord.setExitCallInfo(exitCallInfo);

            cache.handleOverflow(exitCallInfo, key);


        //catch and handle any failures
        } catch(Throwable t) {
            logger.warn(decodedStrings[27], t);
            return;
        }


    }




    /**
     * Returns the shared registry, obtaining it from the agent context on first use.
     * @return ExitCallRegistry
     */
    public static ExitCallRegistry getCache() {
		if(cache==null)
			cache = TransactionMonitorService3.getTransactionMonitor().getExitCallRegistry();
		return cache;
	}


    /**
     * Sets the shared registry.
     * @param cache ExitCallRegistry to be used
     */
    public static void setCache(ExitCallRegistry cache) {
        AbstractExitCallProcessor.cache = cache;
    }




    private Map<String, String> resolveProperties(Object thisObj, String clazzName, String methodName,
                                                  Object[] paramValues, Throwable exception, Object returnVal,
                                                  TransactionRecord txRecord) throws Exception {

        if (config.getRules() != null) {
            return config.isDefaultDefinition()
                    ? generateIdentifyingProperties(thisObj, clazzName, methodName, paramValues, exception, returnVal, txRecord)
                    : collectProperties(newValueArray(), txRecord.getBinding(), txRecord, thisObj);
        } else { // no rules configured
            if (logger.isDebugEnabled())
                logger.debug(decodedStrings[1]);
            return generateIdentifyingProperties(thisObj, clazzName, methodName, paramValues, exception, returnVal, txRecord);
        }





    }




    /**
	 * Generates display name for a backend.
	 * @param thisObj Instance
	 * @param clazzName Class name
	 * @param methodName Method name
	 * @param paramValues Method arguments
	 * @param exception Throwable, if present
	 * @param returnVal Return value, if present
	 * @param txRecord Transaction record
	 * @param identifyingProperties Identifying properties available
	 * @param extraIdProperties Extra identifying properties available
	 * @return Display name
	 */
	protected abstract String generateDisplayName(Object thisObj, String clazzName, String methodName,
                                                  Object[] paramValues, Throwable exception, Object returnVal,
                                                  TransactionRecord txRecord, Map<String, String> identifyingProperties,
                                                  Map<String, String> extraIdProperties);


    /**
     * Type of backend being handled
     * @return Exit point type
     */
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Field used for the exit point type for new backend entities. May be overridden to provide configurable sub-type.
     * @return Subtype derived from the exit point type
     */
    protected String getExitPointSubtype() {
        return ConfigKeys.keyFor(getExitPointType(),getExitPointType());
    }


    /**
     * Determine identifying properties of backend that would identify a member of the back end target set.
     *
     * @param thisObj Instance
     * @param clazzName Class name
     * @param methodName Method name
     * @param paramValues Method arguments
     * @param exception Throwable, if present
     * @param returnVal Return value, if present
     * @param txRecord Transaction record
     * @return Map of identifying properties
     * @throws Exception on failure to resolve any property
     */
    protected abstract Map<String, String> generateIdentifyingProperties(Object thisObj, String clazzName,
                                                                         String methodName, Object[] paramValues,
                                                                         Throwable exception, Object returnVal,
                                                                         TransactionRecord txRecord)
            throws Exception;


    /**
     * Determine default properties for a detected backend. Default implementation returns null.
     *
     * @param thisObj Instance
     * @param clazzName Class name
     * @param methodName Method name
     * @param paramValues Method arguments
     * @param exception Throwable, if present
     * @param returnVal Return value, if present
     * @param txRecord Transaction record
     * @return Map of default properties
     * @throws Exception on failure to resolve any property
     */
    protected Map<String,String> getDefaultProperties(Object thisObj, String clazzName,
                                                         String methodName, Object[] paramValues,
                                                         Throwable exception, Object returnVal,
                                                         TransactionRecord txRecord)
            throws Exception {
        return null;
    }


    /**
     * Resolves the runtime value of a property of the exit call.
     *
     * @param configProperty ExitCallProperty to be resolved
     * @param txRecord Transaction record
     * @param thisObj Instance
     * @return Resolved value or null
     */
	public abstract String getRuntimeValue(ExitCallProperty configProperty, TransactionRecord txRecord,
                                           Object thisObj);


    /**
     * Resolves ExitCallProperty value. Simply delegates to getRuntimeValue(...), but may be overridden.
     *
     * @param configProperty ExitCallProperty to be resolved
     * @param txRecord Transaction record
     * @param thisObj Instance
     * @return Resolved value or null
     */
	public String resolveValue(ExitCallProperty configProperty, TransactionRecord txRecord,
                                           Object thisObj)
    {
        return getRuntimeValue(configProperty, txRecord, thisObj);
    }


	/**
     * Builds the key of the exit call, either from the default definition or from the
     * matching discovery rule, and processes the exit call with it.
     *
	 * @param thisObj Instance
	 * @param clazzName Class name
	 * @param methodName Method name
	 * @param paramValues Method arguments
	 * @param exception Throwable, if present
	 * @param returnVal Return value, if present
     * @param exitPoint Exit call frame
     * @param txRecord Transaction record
     */
    public void reportExit(Object thisObj, String clazzName,
								   	String methodName, Object[] paramValues,
								   	Throwable exception, Object returnVal,
								   	ExitCallFrame exitPoint, TransactionRecord txRecord) {

        String key = null;
        if(config.isDefaultDefinition() && !config.getRules().isEmpty()) {
            key = getOldFashionedCacheKey(txRecord, thisObj);
            txRecord.setSpan(config.getRules().get(0));
        } else {
            BackendDiscoveryRule selectedEntry = null;
            String[] uniqueKeyValues = newValueArray();

            selectedEntry = selectExitPoint(config.getRules(), uniqueKeyValues, txRecord, thisObj);
            if (selectedEntry == null) {
                if (logger.isDebugEnabled())
                    logger.debug(decodedStrings[37]
                            + StringUtils.join(uniqueKeyValues)
                            + decodedStrings[32]
                            + ReflectionUtil.getClassName(this.getClass()));
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[36] + selectedEntry.getName() + decodedStrings[35]
                        + StringUtils.join(uniqueKeyValues) + decodedStrings[32]
                        + ReflectionUtil.getClassName(this.getClass()));
            }


            key = buildKey(selectedEntry, uniqueKeyValues, txRecord, thisObj);
        }

        if(key !=null){
            processExitCall(thisObj, clazzName, methodName, paramValues, exception, returnVal, txRecord, key);
            if(!AgentFlags.singlePass)
                return;
        }

        if(logger.isTraceEnabled())
	        logger.trace(decodedStrings[33]
                    + txRecord
                    + decodedStrings[34]
                    + MethodExecutionEnvironment.toString(thisObj, clazzName, methodName, paramValues));
    }

    protected String[] getCachedValues(String key) {
        return context!=null ? context.getValueCache().getCache().get(key) : null;
    }
    protected void putCachedValues(String key, String[] props) {
        if(context!=null)
            context.getValueCache().getCache().put(key, props);
    }


    protected void initCachedValues() {
        String key = getCacheKey();
        if(key ==null || key.length()==0)
            return;

        cachedValues = getCachedValues(key);
        if(cachedValues ==null)
            putCachedValues(key, cachedValues = newValueArray());
    }


    protected String setValueAt(int i, String value) {
        cachedValues[i] = value==null ? nullMarker : value;
        putCachedValues(getCacheKey(), cachedValues);
        return cachedValues[i];
    }


    public String buildKey(BackendDiscoveryRule selectedEntry, String[] uniqueKeyValues, TransactionRecord txRecord, Object thisObj) {
        boolean onlyMatchOneCriteria = AgentFlags.singlePass;

        if(selectedEntry==null)
            return null;

        txRecord.setEnabled(selectedEntry.isCorrelationEnabled());

		StringBuffer key = new StringBuffer();

		// true until the first value has been added to the key
		boolean notFoundYet = true;

		// a prioritized rule starts the key with its name
		if(selectedEntry.isPrioritized()) {
			key.append(selectedEntry.getName());
			notFoundYet = false;
		}

		ExitCallProperty[] identityMatchers = selectedEntry.getIdentityMatchers();
		for (int i = 0; i < identityMatchers.length; i++) {
			ExitCallProperty identResolverProperty = identityMatchers[i];
			if (identResolverProperty == null || identResolverProperty.isEnabled() == false) {
				if(onlyMatchOneCriteria)
					break;
				continue;
			}

			// resolve the property if not done already
			if (uniqueKeyValues[i] == null) {
				try {
					uniqueKeyValues[i] = getRuntimeValue(identResolverProperty, txRecord, thisObj);
				} catch (Exception e) {
                    logger.warn(decodedStrings[0] + identResolverProperty.getName(), e);
					uniqueKeyValues[i] = null;
				}
			}

			// check for a resolved value
			if (uniqueKeyValues[i] != null && uniqueKeyValues[i]!=nullMarker) {
				// start, or append, key string used for caching
				if (notFoundYet) {
                    // flag that we found at least one of the attributes
                    notFoundYet = false;
                    // format first value to get key prefix
					key.append(identResolverProperty.resolve(uniqueKeyValues[i]));

                    if(onlyMatchOneCriteria) {
                        key.append(identResolverProperty.getSeparator());
						key.append(identResolverProperty.resolve(uniqueKeyValues[i]));
                    }
				} else {
                    // formatter value for next in the chain
                    key.append(identResolverProperty.getSeparator());
					key.append(identResolverProperty.resolve(uniqueKeyValues[i]));
				}
			}

            if(onlyMatchOneCriteria)
                break;
        }

		return key.toString();
    }






    /**
     * Uses active backend discovery configuration to resolve exit call to one of a predefined backend types.
     * Configured backends match at the exit call site.
     *
     * @param discoveryRules Discovery rules to check
     * @param uniqueKeyValues Property value array
     * @param txRecord Transaction record
     * @param thisObj Instance
     * @return Resolved BackendDiscoveryRule or null
	 */
	protected BackendDiscoveryRule selectExitPoint(java.util.List<BackendDiscoveryRule> discoveryRules,
                                      						String[] uniqueKeyValues, TransactionRecord txRecord,
                                      						Object thisObj) {

        BackendDiscoveryRule selectedEntry = null;

		if (discoveryRules == null) {
			logger.warn(decodedStrings[40]);
			return null;
		}

		//
		//	work through discovery list
		//
		for(BackendDiscoveryRule nextEntry : discoveryRules) {
			if (logger.isDebugEnabled())
                logger.debug(decodedStrings[39] + nextEntry.toString());

            if (!nextEntry.isConditionMatched() || (nextEntry.isConditionMatched() && matchesExitPoint(uniqueKeyValues, nextEntry, txRecord, thisObj))) {
				selectedEntry = nextEntry;
				if (logger.isTraceEnabled())
					logger.trace(decodedStrings[41]
                              + nextEntry.getName()
                              + decodedStrings[42]
							  + ConfigKeys.keyFor(getExitPointType(), getExitPointType()));
				// update the current active transaction instance
				txRecord.setSpan(selectedEntry);
				break;
			}
		}

		return selectedEntry;
	}





    /**
     * Matches properties in collected properties array against set of rules, generating aggregate match result.
     *
     * @param uniqueKeyValues Property value array
     * @param nextEntry BackendDiscoveryRule
     * @param txRecord Transaction record
     * @param thisObj Instance
     * @return True if all match rules are true for at least one property of the exit point
     */
    boolean matchesExitPoint(String[] uniqueKeyValues, BackendDiscoveryRule nextEntry,
										TransactionRecord txRecord, Object thisObj) {
        boolean onlyMatchOneCriteria = AgentFlags.singlePass;

		boolean foundProps = false;
		boolean entryMatches = true;
		StringMatch[]ems = nextEntry.getStringMatches();
		ExitCallProperty[]identityProperties = nextEntry.getIdentityMatchers();
		for(int i=0; i<nextEntry.getStringMatches().length; i++) {
			// match rule should be configured
			if(ems[i]==null && !onlyMatchOneCriteria)
				continue;
			// value should not have been resolved
			if(uniqueKeyValues[i]==null)
				try {
                    // check if an identity matcher is available for this property
					if(identityProperties[i]!=null)
						uniqueKeyValues[i] = getRuntimeValue(identityProperties[i], txRecord, thisObj);
                    if(identityProperties[i]==null || onlyMatchOneCriteria) {
						// log trace if an identity matcher is missing for this index
						if (logger.isTraceEnabled())
							logger.trace(decodedStrings[16]);
						uniqueKeyValues[i] = null;
					}
				} catch(Exception e) {
                    logger.warn(decodedStrings[17] + identityProperties[i].getName());
					uniqueKeyValues[i] = null;
				}
			// only match values that were resolved
			if(uniqueKeyValues[i]!=null && uniqueKeyValues[i]!=nullMarker) {
				// verify that the current value is matched by the rule
				entryMatches = entryMatches && ems[i].matchString(uniqueKeyValues[i]);
				// record that at least one property matched
				if(!foundProps && entryMatches)
					foundProps = true;
				// skip rest if found one that fails
				if(!onlyMatchOneCriteria && !entryMatches)
					break;
			}
			if(onlyMatchOneCriteria)
				break;
		}

		// make sure we don't have a null set of string match rules
		if(!foundProps)
			return false;

		return entryMatches;
	}








    /**
     * Collects the set of predefined matching properties for a given exit point by
     * resolving the needed values from the exit call payload.
     *
     * @param values Internal String[] of common cache to store/access already computed values
     * @param discoveryRule Backend discovery rule to be used to compile values
     * @param txRecord Transaction record
     * @param thisObj Instance
     * @return Resolved values keyed by identity option
     */
    public Map<String, String> collectProperties(String[] values, BackendDiscoveryRule discoveryRule,
                                                        TransactionRecord txRecord, Object thisObj) {
        boolean onlyMatchOneCriteria = AgentFlags.singlePass;

		Map<String, String> globalProperties = new HashMap<String, String>();

        if (discoveryRule==null)
            return globalProperties;

		// collect all the property options
		ExitCallProperty[]globalValues = discoveryRule.getIdentityMatchers();
		for(int i=0; i<globalValues.length; i++) {
			ExitCallProperty propertyOption = globalValues[i];
			if(propertyOption==null || propertyOption.isEnabled()==false) {
				if(onlyMatchOneCriteria)
					break;
				continue;
			}

			String value = null;
			// determine whether the value should be resolved
			if(values[i]==null)
				try {
					value = resolveValue(globalValues[i], txRecord, thisObj);
					if (logger.isDebugEnabled())
						logger.debug(decodedStrings[11] + globalValues[i].getName() +
									 decodedStrings[8] + value);
				} catch(Exception e) {
					logger.warn(decodedStrings[4] + propertyOption.getName() + decodedStrings[10]
                            + discoveryRule.getName() + decodedStrings[9], e);
					values[i]=null;
				}
			// determine whether a formatted key value should be generated
			if(value!=null && value!=nullMarker)
				try {
					values[i]=propertyOption.resolve(value);
					if (logger.isDebugEnabled())
						logger.debug(decodedStrings[12] + globalValues[i].getName() +
									 decodedStrings[13] + values[i]);
				} catch(Exception e) {
					logger.warn(decodedStrings[7] + propertyOption.getName()
                            + decodedStrings[10] + discoveryRule.getName() + decodedStrings[9], e);
					values[i] = null;
				}

			if(values[i]==null || values[i]==nullMarker) {
				if(onlyMatchOneCriteria)
					break;
				continue;
			}




            // truncate values of some property types to 100 characters
            if(propertyOption.getName().equals(decodedStrings[14])) {
                globalProperties.put(discoveryRule.getIdentityOptions()[i].getName(),
                                     StringUtils.truncate(values[i], 100));
                if(!onlyMatchOneCriteria)
                    continue;
            }
            // and of some others to 50 characters
            if(propertyOption.getName().equals(decodedStrings[6])
                    ||propertyOption.getName().equals(decodedStrings[5])) {
                globalProperties.put(discoveryRule.getIdentityOptions()[i].getName(),
                                     StringUtils.truncate(values[i], 50));
                if(!onlyMatchOneCriteria)
                    continue;
            }
            globalProperties.put(discoveryRule.getIdentityOptions()[i].getName(), values[i]);

            if(onlyMatchOneCriteria)
                break;
        }

        // nothing resolved, use the rule name
        if(globalProperties.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug(decodedStrings[2]
                        + discoveryRule.getName());
            globalProperties.put(decodedStrings[3], discoveryRule.getName());
        }

		return globalProperties;
	}





    /**
	 * Compares two BackendDiscoveryRule instances for similarity and prioritized state.
	 * @param entry1 BackendDiscoveryRule
	 * @param entry2 BackendDiscoveryRule
	 * @return True if entry1 is not prioritized and both have matching identity properties.
	 */
	protected static boolean isSameDefinition(BackendDiscoveryRule entry1, BackendDiscoveryRule entry2) {
        boolean firstCriteria = AgentFlags.singlePass;

		if(entry2==null) {
			if(logger.isTraceEnabled())
				logger.trace(decodedStrings[43]);
			return false;
		}

        if(entry1.isPrioritized())
            return false;

		boolean sameDef = true;
        ExitCallProperty[] thisIr = entry1.getIdentityMatchers();
		ExitCallProperty[] thatIr = entry2.getIdentityMatchers();
		if(thatIr == null) {
			if(logger.isTraceEnabled()) {
				logger.trace(decodedStrings[45]
                        + entry2.getName());
			}
			return false;
		}
		if(thatIr.length != thisIr.length)
			return false; // -> mismatch
		for(int idx=0; idx < thatIr.length; idx++) {
			if(thatIr[idx]==null && thisIr[idx]==null && !firstCriteria)
                continue;

            if(thatIr[idx] == null && thisIr[idx]!=null )
                return false;

            if(thatIr[idx] != null && thisIr[idx]==null )
                return false;

			if(thatIr[idx]!=null) {
				if(thisIr[idx]==null) {
                    sameDef = false;
                    if(!firstCriteria)
                        break;
                }
                if( !thatIr[idx].getName().equals(thisIr[idx].getName()) ||
                   ((!thatIr[idx].isEnabled() || !thisIr[idx].isEnabled()) &&
                    (thatIr[idx].isEnabled() || thisIr[idx].isEnabled())) ||
                   !matchesValues(thisIr[idx], thatIr[idx]) ||
                   !matchesConfig(thisIr[idx], thatIr[idx]) ||
                   firstCriteria)
                {
					if(logger.isDebugEnabled())
						logger.debug(decodedStrings[44] + entry2.getName() +
                                     decodedStrings[46]);
					sameDef = false;
                    if(!firstCriteria)
                        break;
				}
			}
			if(firstCriteria)
				break;
		}
		return sameDef;
	}



    /**
     * Identities should match the config state.
     * @param ergpOne ExitCallProperty
     * @param ergpTwo ExitCallProperty
     * @return True if config is not configured, or the supported values are equal
     */
    private static boolean matchesConfig(ExitCallProperty ergpOne, ExitCallProperty ergpTwo) {
            // true if config is not configured
        return ((ergpOne.getNamingOptions()==null || ergpOne.getNamingOptions().length==0)
                && ergpTwo.getNamingOptions()==null)
                || ergpTwo.getNamingOptions().length==0
                    // or the two sets of values are equal
                 || java.util.Arrays.equals(ergpOne.getNamingActions(), ergpTwo.getNamingActions());
    }

    /**
     * Identities should match the supported values value.
     * @param ergpOne ExitCallProperty
     * @param ergpTwo ExitCallProperty
     * @return True if the two sets of supported values are identical
     */
    private static boolean matchesValues(ExitCallProperty ergpOne, ExitCallProperty ergpTwo) {
        return java.util.Arrays.equals(ergpOne.getNamingActions(), ergpTwo.getNamingActions());
    }


	public static boolean matchesSingle(List<? extends BackendDiscoveryRule> config, BackendDiscoveryRule exitPoint) {
		if (config == null || config.isEmpty()) {
			if (logger.isTraceEnabled())
				logger.trace(decodedStrings[15]);
			return false;
		}
		if (config.size() > 1)
			return false;
		return isSameDefinition(config.get(0), exitPoint);
	}



    /**
     * Builds the display name based on identifying properties.
     * @param idResolvers Array of identifying property types
     * @param values Array of separators, matching idResolvers, or null
     * @param properties Map of values corresponding to idResolvers
     * @param exitPoint BackendDiscoveryRule
     * @return Display name
     */
    public String buildDisplayName(String[] idResolvers, String[] values,
									   	Map<String, String> properties,
									   	BackendDiscoveryRule exitPoint)
	{
        boolean onlyMatchOneCriteria = AgentFlags.singlePass;

		// build display name
		boolean newKey = true;
		StringBuffer displayTokens = new StringBuffer();

		// if prioritized, start with the name
		if(exitPoint.isPrioritized()) {
			if (logger.isDebugEnabled())
				logger.debug(decodedStrings[38] + exitPoint.getName());
            displayTokens.append(exitPoint.getName());
			newKey = false;
		}

        for(int i=0; i<idResolvers.length; i++) {
			if(idResolvers[i].equals(decodedStrings[3]) && !onlyMatchOneCriteria)
                continue;
            // look up the value of the current property
			String value = properties.get(idResolvers[i]);
			if(value==null || value==nullMarker) {
                if(onlyMatchOneCriteria)
                    break;
                continue;
            }

            if(newKey) {
				newKey = false;
				displayTokens.append(value);
                if(!onlyMatchOneCriteria)
                    continue;
			}
            // separator before the next value
			if(values!=null && values[i]!=null) {
				displayTokens.append(values[i]);
				if(onlyMatchOneCriteria)
                    displayTokens.append(getSeparator());
			} else
                displayTokens.append(getSeparator());

            displayTokens.append(value);

            if(onlyMatchOneCriteria)
                break;
        }
        // use exit point name if tokens are empty
		if(displayTokens.length()==0)
			displayTokens.append(exitPoint.getName());

		return displayTokens.toString();
	}




    protected String getSeparator() {
        return emptyString;
    }





    private static final String[] decodedStrings;

    // decoded internal strings
    static {
        decodedStrings = new String[]{
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
				decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString)),
                decodeString(decodeChars(emptyString))
        };
        logger = Logger.getLogger(decodeString(decodeChars(emptyString)));
    }


    private static char[] decodeChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length == 1)
            chars[0] = (char) (chars[0] ^ 99);
        return chars;
    }

    private static String decodeString(char chars[]) {
        for (int i = 0, max = chars.length; i < max; i++) {
            chars[i] = (char) (chars[i] ^ (switch (i%5) {
                case 0 -> 19 & 0xFF;
                case 1 -> 30 & 0xFF;
                case 2 -> 110 & 0xFF;
                case 3 -> 121 & 0xFF;
                default -> 99;
            }));
        }
        return new String(chars).intern();
    }
}
