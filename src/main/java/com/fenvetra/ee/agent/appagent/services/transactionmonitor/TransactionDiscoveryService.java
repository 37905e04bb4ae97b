/*
 * Turns an XML service configuration into interceptor bindings and applies them through an
 * InstrumentationSession. onConfigChanged and loadConfig only store the received element in
 * pendingConfig. reload, or a later applyPendingConfig, parses it with buildDefinitions into a
 * TransactionDefinitionSet, and reinstrument then resets the session, adds every binding and
 * commits. servicePropertyChanged appends prefix matches to the current definitions and may
 * schedule a RefreshTask. The session must exist, created by reload or initWithConfig, before
 * refresh, reinstrument or reset runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.CustomMatchPointHandler;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.DomUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the session, pending element and parsed definitions as mutable instance state; reload, the
 * property callbacks and the scheduled task all work on that state.
 */
@Deprecated
public class TransactionDiscoveryService implements ServicePropertyListener, TransactionDataEntry
{
    /**
     * Static initialisers run in text order, so this logger is built before the static block below
     * and long before stringTable is filled; no earlier initialiser may read stringTable.
     */
    private static Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    /**
     * Replaced on every reload and initWithConfig; reset and reinstrument always act on the latest
     * one.
     */
    private InstrumentationSession instrumentationSession;
    /**
     * Set by loadConfig and cleared once applyPendingConfig has parsed it, so one received element
     * is applied at most once.
     */
    private Element pendingConfig;
    /**
     * Stays null until a config is applied or initWithConfig runs; while null, reinstrument does
     * nothing.
     */
    private TransactionDefinitionSet definitions;
    private InstrumentationContext agentContext;
    /**
     * Passed as the enabled flag of every TransactionDefinitionSet built after it is set.
     */
    private boolean initialized;

    /**
     * Left empty; configuration reaches this service through onConfigChanged and reload.
     */
    public void initialize(ConfigData serviceConfiguration, IConfigManager configManager)
    {
    }

    static
    {
        // Registers one instance of each interceptor class that buildDefinitions binds to, once
        // per class load.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EntryInterceptor2());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ForkingThreadContinuationInterceptor());
    }

    /**
     * Stores the context and first-start flag, creates a new session, then applies any stored
     * config. The old session is replaced without being reset here.
     */
    public void reload(InstrumentationContext context, boolean firstStart)
    {
        boolean debugEnabled = AgentFlags.breakFlag != 0;
        agentContext = context;
        initialized = firstStart;
        instrumentationSession = new InstrumentationSession(logger, context);

        // The pending element is applied only after the new session exists, because applying it
        // triggers refresh on that session.
        if (pendingConfig != null)
        {
            applyPendingConfig();
            if (debugEnabled)
            {
                logger.error(stringTable[29]);
            }
            
        }
        else
        {
			logger.error(stringTable[29]);
        }
        if (AgentFlags.toggleFlag)
        {
            AgentFlags.breakFlag = debugEnabled ? 0 : 1;
        }
    }

    /**
     * Package-level; does nothing when no element is stored.
     */
    void applyPendingConfig()
    {
        if (pendingConfig != null)
        {
            // Uses the initialized value current at apply time, not the value when the element
            // arrived.
            definitions = buildDefinitions(pendingConfig, initialized);
            pendingConfig = null;
            refresh();
        }
    }

    public void refresh()
    {
        reinstrument(false);
    }

    /**
     * With force false the call returns early while instrumentation is deferred; forceRefresh
     * passes true to bypass that.
     */
    public void reinstrument(boolean force)
    {
        boolean debugEnabled = AgentFlags.breakFlag != 0;
        if (definitions != null)
        {
            if (!force && AgentContext.getInstance().isInstrumentationDeferred()) {
                return;
            }

            try
            {
                // Resetting first means bindings dropped from the definitions disappear. When
                // hasMatches is false, the commit below leaves nothing bound.
                instrumentationSession.reset();
                if (definitions.hasMatches())
                {
                    for (Object item : definitions.getBindings())
                    {
                        InterceptorBinding binding = (InterceptorBinding) item;
                        logger.info(stringTable[4] + binding);
                        instrumentationSession.addBinding(binding);
						if (debugEnabled)
						{
							break;
						}
                    }
                }

                instrumentationSession.commit();
            }
            catch (InstrumentationException e)
            {
                // The failure is logged and swallowed, so callers such as the property handler
                // carry on.
                e.log(logger, this.getClass().getSimpleName() + stringTable[3]);
            }
        }
    }

    /**
     * A null ConfigData or a null service event is ignored without changing any state.
     */
    public void onConfigChanged(ConfigData configData)
    {
        if (configData != null)
        {
			ConfigChangeEvent event = configData.getServiceConfig();
			if (event != null)
			{
				loadConfig(event);
			}
        }
    }

    /**
     * Only XML events are kept; other event types leave pendingConfig unchanged, and nothing is
     * applied until reload or applyPendingConfig runs.
     */
    void loadConfig(ConfigChangeEvent configChangeEvent)
    {
        if (configChangeEvent.getType() == ServiceConfigDataTypes.XML)
        {
            pendingConfig = XmlUtil.getChildElement((Element) configChangeEvent.getData(), stringTable[0]);
        }
    }

	/**
	 * Builds an exclusion list, an inclusion list and, for each match-point entry, two bindings.
	 * The set is created before the bindings so their criteria can hang off its class filter.
	 */
	private TransactionDefinitionSet buildDefinitions(Element element, boolean enabled)
	{
        boolean debugEnabled = AgentFlags.breakFlag != 0;
		List<StringMatch> blackList = new ArrayList<StringMatch>();
		List<StringMatch> whiteList = new ArrayList<StringMatch>();

		for (Element node : (List<Element>) (List) XmlUtil.getChildElements(element, stringTable[13])) {
			Map<String,String> attrs = XmlUtil.getAttributes(node);
			// StringMatchType.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException for a missing attribute, which ends the whole parse.
			blackList.add(new StringMatch(StringMatchType.valueOf(attrs.get(stringTable[6])), attrs.get(stringTable[12])));
			if (debugEnabled) {
				break;
			}
		}

		for (Element node : (List<Element>) (List) XmlUtil.getChildElements(element, stringTable[7])) {
			Map<String,String> attrs = XmlUtil.getAttributes(node);
			whiteList.add(new StringMatch(StringMatchType.valueOf(attrs.get(stringTable[6])), attrs.get(stringTable[12])));
			if (debugEnabled) {
				break;
			}
		}

		for (Element node : (List<Element>) (List) XmlUtil.getChildElements(element, stringTable[14]))
        {
            Map<String, String> attrs = XmlUtil.getAttributes(node);
			String[] normalValues = attrs.get(stringTable[12])
					.split("");
            for (String normal : normalValues)
            {
                normal = normal.trim();
				// Pieces that are blank after trimming are skipped, so they never become matches.
				if (StringUtils.isNotEmpty(normal)) {
					whiteList.add(new StringMatch(StringMatchType.valueOf(attrs.get(stringTable[6])), normal));
				}
				if (debugEnabled) {
					break;
				}
			}
			if (debugEnabled) {
				break;
			}

		}

		// The lists are complete here; the set's class filter is built from them before any
		// binding is attached.
		TransactionDefinitionSet definitionSet = new TransactionDefinitionSet(enabled, blackList, whiteList);

		for (Element node : (List<Element>) (List) XmlUtil.getChildElements(element, stringTable[20]))
        {
            InterceptorBinding binding = null;
            InterceptorBinding rule = null;
            InterceptorBinding substitution = null;


			// Each entry supplies an intercept element with a match-point type and a pattern, plus
			// a separate predicate element whose type and value select methods.
			Element intercept = XmlUtil.getChildElement(node, stringTable[17]);

            //determine the match point interceptor binding criteria
            String matchPointType = XmlUtil.getAttributes(intercept).get(stringTable[23]);
			Element pattern = XmlUtil.getChildElement(intercept, stringTable[10]);
			String patternType = XmlUtil.getAttributes(pattern).get(stringTable[6]);
			String patternValue = XmlUtil.getAttributes(pattern).get(stringTable[12]);

			//determine the rule
			Element predicate = XmlUtil.getChildElement(XmlUtil.getChildElement(node, stringTable[19]), stringTable[10]);
            String predicateType = XmlUtil.getAttributes(predicate).get(stringTable[6]);
			String predicateValue = XmlUtil.getAttributes(predicate).get(stringTable[12]);
			

            //determine interceptor options
			String entryInterceptorClass = null;
            // Used when the entry has no options element; otherwise the priority and interceptor
            // class name come from the options.
            int priority = 4;

			Element options = XmlUtil.getChildElement(node, stringTable[22]);
            if (options != null) {
				priority = StringUtils.parseInt(options.getAttribute(stringTable[23]), 0);
				entryInterceptorClass = options.getAttribute(stringTable[21]);
            }

			// Shared by the rule criteria of every match-point kind below.
			StringMatch matchPointMethods = new StringMatch(StringMatchType.EQUALS, stringTable[11]);
			// All five attributes must be present; otherwise the entry is logged with its XML and
			// skipped, and later entries are still read.
			if (matchPointType != null && patternType != null && patternValue != null && predicateType != null && predicateValue != null)
			{
			    MatchCriteria2 ruleCriteria = null;
                MatchCriteria2 matchPointCriteria = null;

				StringMatch methodPattern = new StringMatch(StringMatchType.valueOf(patternType), patternValue);
				// The type is compared against four table keys; each kind makes a pattern-only
				// criterion and one that also requires matchPointMethods. An unknown type leaves
				// both null and reaches the warning.
				if (matchPointType.equals(stringTable[8])) {
					matchPointCriteria = new MethodMatchRule(methodPattern);
					ruleCriteria = new MethodMatchRule(methodPattern, matchPointMethods);
				} else if (matchPointType.equals(stringTable[9])) {
					matchPointCriteria = new ClassMatchRule2(methodPattern);
					ruleCriteria = new ClassMatchRule2(methodPattern, matchPointMethods);
				} else if (matchPointType.equals(stringTable[16])) {
					matchPointCriteria = new ClassMatchRule3(methodPattern);
					ruleCriteria = new ClassMatchRule3(methodPattern, matchPointMethods);
				} else if (matchPointType.equals(stringTable[18]))
                {
                    matchPointCriteria = new SuffixMatchRule(methodPattern);
                    ruleCriteria = new SuffixMatchRule(methodPattern, matchPointMethods);
                }
				if (matchPointCriteria != null)
				{
				    // Only the match-point criterion gets the predicate-based method matcher; the
				    // rule criterion keeps matchPointMethods alone.
				    matchPointCriteria.setMethodMatcher(CustomMatchPointHandler.buildMatcher(new StringMatch(StringMatchType.valueOf(predicateType), predicateValue)));
					// Both criteria are parented to the set's class filter, so the exclusion and
					// inclusion lists constrain them.
					matchPointCriteria.setParent(definitionSet.getClassFilter());
					ruleCriteria.setParent(definitionSet.getClassFilter());
					// One config object is shared by both bindings. Its name stays null when there
					// were no options, and its depth is the priority.
					ExitCallType data = new ExitCallType();
					data.setName(entryInterceptorClass);
					data.setDepth(priority);
					data.setEnabled(true);
					// Each valid entry adds two bindings in this order, and reinstrument adds them
					// to the session in the same order.
					substitution = new InterceptorBinding(ruleCriteria, EntryInterceptor2.class);
					substitution.setConfig(data);
					definitionSet.addBinding(substitution);
					rule = new InterceptorBinding(matchPointCriteria, ForkingThreadContinuationInterceptor.class);
					rule.setConfig(data);
					definitionSet.addBinding(rule);
				}
				else
				{
					TransactionDiscoveryService.logger.warn(stringTable[15] + DomUtil.toXmlString(node));
				}
			}
			else
			{
				logger.warn(stringTable[5] + DomUtil.toXmlString(node));
			}
			if (debugEnabled) {
				break;
			}
		}
		return definitionSet;
	}

    /**
     * A zero-second delay runs RefreshTask on the scheduler's thread rather than the caller's.
     */
    private void scheduleRefresh()
    {
        logger.info(stringTable[2]);
        AgentConfiguration.getScheduler().schedule(new RefreshTask(this), 0L, AgentTimeUnit.SECONDS);
    }

    /**
     * Handles two property names, each a list of prefixes turned into STARTSWITH matches; for
     * example two listed prefixes give two matches. A scheduled refresh follows only if either
     * name matched and instrumentation is not deferred.
     */
    public void servicePropertyChanged(String serviceComponentName, String propertyName, String propertyValueString)
    {
        boolean debugEnabled = AgentFlags.breakFlag != 0;
        TransactionDiscoveryService.logger.info(stringTable[25] + propertyName + stringTable[28] + propertyValueString + stringTable[26] + AgentContext.getInstance().isInstrumentationDeferred());
        boolean refresh = false;
		if (propertyName.equals(stringTable[24]))
        {
            List<String> values = StringUtils.splitToList(propertyValueString);
            // Sized to the number of split values, one match each.
            List<StringMatch> blackList = new ArrayList<StringMatch>(values.size());
            for (String value : values)
            {
                blackList.add(new StringMatch(StringMatchType.STARTSWITH, value));
				if (debugEnabled) {
					AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
					break;
				}
			}
			// With no definitions yet the new prefixes are dropped, but the refresh flag is still
			// set.
			if (definitions != null) {
				definitions.addMethodMatches(blackList);
			}
			// Applies the new method matches at once unless instrumentation is deferred.
			refresh();
			refresh = true;
		}

		if (propertyName.equals(stringTable[27]))
        {
            List<String> values = StringUtils.splitToList(propertyValueString);
            List<StringMatch> whiteList = new ArrayList<StringMatch>(values.size());
            for (String value : values)
            {
                whiteList.add(new StringMatch(StringMatchType.STARTSWITH, value));
				if (debugEnabled) {
					break;
				}
			}
			if (definitions != null) {
				// The boolean returned by addTypeMatches becomes the force flag, deciding whether
				// this pass ignores deferral.
				reinstrument(definitions.addTypeMatches(whiteList));
			}
			refresh = true;
        }

        if (refresh && !AgentContext.getInstance().isInstrumentationDeferred())
		{
            scheduleRefresh();
		}
    }

    /**
     * Returns the field itself, so callers see later reloads' changes only by calling again.
     */
    public TransactionDefinitionSet getTransactionConfig()
    {
        return definitions;
    }

    /**
     * dynamically uninstrument currently instrumented transactions
     */
    public void reset()
    {
        // Removes all bindings and commits, keeping definitions so a later refresh can reapply
        // them.
        try
        {
            instrumentationSession.reset();
            instrumentationSession.commit();
        }
        catch (InstrumentationException e)
        {
            e.log(logger, this.getClass().getSimpleName() + stringTable[1]);
        }
    }

    /**
     * Installs already-built definitions without XML parsing and instruments immediately with a
     * new session.
     */
    public void initWithConfig(TransactionDefinitionSet definitions, InstrumentationContext agentContext)
    {
        this.definitions = definitions;
        this.agentContext = agentContext;
        instrumentationSession = new InstrumentationSession(logger, agentContext);
        refresh();
    }

    /**
     * Package-level static access to the context of a given service instance.
     */
    static InstrumentationContext getAgentContext(TransactionDiscoveryService service) {
        return service.agentContext;
    }

    public void forceRefresh()
    {
        // refresh even during blackout
        reinstrument(true);
    }

	/**
	 * Only a one-character input is changed, XORed with 25; any other length comes back as an
	 * unchanged new char array.
	 */
	private static char[] toXorChars(String str)
	{
		char[] chars = str.toCharArray();
		if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 25);
		return chars;
	}
	/**
	 * XORs each character in place with a key chosen by its index modulo 5, so index 7 uses the
	 * key for remainder 2, which is 76; the result is interned.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			int masker;
			switch (i % 5) {
			case 0:
				masker = 24;
				break;
			case 1:
				masker = 9;
				break;
			case 2:
				masker = 76;
				break;
			case 3:
				masker = 104;
				break;
			default:
				masker = 25;
				break;
			}
			chars[i] = (char) (chars[i] ^ masker);
		}
		return new String(chars).intern();
	}

	/**
	 * Entries are read by index throughout the class as element names, attribute names and log
	 * texts; it is filled by the last static block in the file.
	 */
	private static final String[] stringTable ;

	static {
		stringTable = new String[]{
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
		};
	}
}
