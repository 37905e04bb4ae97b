/*
 * Builds HTTP, JMS destination and JDBC name match rules from a configuration element and
 * publishes them in three static lazy holders that the static find methods search. Both the
 * constructor and elementReceived run loadRules. loadRules reads each transaction child element
 * and sends it by its type attribute to a parse method, which fills the rule from its filter
 * children. Only after the whole loop does loadRules replace the three holders and log the
 * non-empty sets. elementReceived then clears the exit call registry's name caches, and each find
 * method returns the first rule whose matches call succeeds, or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.NameMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.DestinationFilter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.proto.StringMatchParser;
import com.fenvetra.ee.util.javaspecific.JavaLazyInit;
import com.fenvetra.ee.util.spi.LazyHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.XmlUtil;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Java specific Loader/consumer of match rules
 *
 */
public class MatchRuleLoader implements ConfigChangeListener {

    private final static Logger logger;

    /**
     * Shared by every instance: each successful load replaces the whole set, and the find methods
     * read whatever set was last published, guarding against get returning null.
     */
    static LazyHolder<Set<HttpMatchRule>> httpMatchRules;

    static LazyHolder<Set<DestinationFilter>> jmsMatchRules;

    static LazyHolder<Set<NameMatchRule>> jdbcMatchRules;
    	
    /**
     * Element names, attribute names and log messages used by the parser, built once at class
     * initialization; code refers to them by fixed index, so reordering entries changes which name
     * each lookup uses.
     */
    private static final String[] encodedStrings = {
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer("")),
    		decodeString(toCharBuffer(""))
    };

	static {
		logger = Logger.getLogger(decodeString(toCharBuffer("")));
        // The holders must exist before any constructor runs, because loadRules calls set on them.
        httpMatchRules = new JavaLazyInit<Set<HttpMatchRule>>();
        jmsMatchRules = new JavaLazyInit<Set<DestinationFilter>>();
        jdbcMatchRules = new JavaLazyInit<Set<NameMatchRule>>();
	}

    /**
     * Rules are loaded immediately; a null event leaves whatever the holders already contain.
     */
    public MatchRuleLoader(ConfigChangeEvent details) {
		loadRules(details);
	}

    /**
     * Builds all three sets completely in locals before publishing them, so an early return or an
     * exception leaves the previously loaded rules in effect.
     */
    private void loadRules(ConfigChangeEvent details) {
    	boolean flagSet = AgentFlags.primaryFlag != 0;
    	
        // These locals shadow the static holders of the same names; the holders are reached below
        // through the class name.
        Set<HttpMatchRule> httpMatchRules = new HashSet<HttpMatchRule>();
        Set<DestinationFilter> jmsMatchRules = new HashSet<DestinationFilter>();
        Set<NameMatchRule> jdbcMatchRules = new HashSet<NameMatchRule>();
        
        if (details == null) {
            return;
        }
        try {
            Element element = details.getConfigElement();
            // A configuration without this child returns before anything is published, so the
            // earlier rules stay active.
            Element transactionElement = XmlUtil.getChildElement(element, encodedStrings[0]);
            if (transactionElement == null)
                return;
            List<Element> transactions = XmlUtil.getChildElements(transactionElement, encodedStrings[3]);
            for (Element transaction : transactions) {
                Map<String, String> properties = XmlUtil.getAttributes(transaction);
                // Name and type are required: if either is missing, trim throws, and the catch
                // below abandons the whole load without publishing any set.
                String name = properties.get(encodedStrings[4]).trim();
                String type = properties.get(encodedStrings[6]).trim();
                // Unlike name and type, the aggregate attribute goes through defaultIfEmpty before
                // trim, which makes it optional.
                String aggregate = StringUtils.defaultIfEmpty(properties.get(encodedStrings[1]), "").trim();
                // create a rule of this type
                if (StringUtils.areEqual(encodedStrings[7], type) && !StringUtils.isEmpty(name)) {
                    // A transaction with an empty name, or with a type matching none of the three
                    // checks, adds no rule.
                    HttpMatchRule httpRule = new HttpMatchRule(name);
                    parseHttpRules(transaction, httpRule);
                    // Only HTTP rules carry the aggregate setting.
                    if (aggregate.equals(encodedStrings[9])) {
                        httpRule.setAggregate(true);
                    }
                    httpMatchRules.add(httpRule);
                    if (!flagSet) 
                    continue;
                }
                if (StringUtils.areEqual(encodedStrings[8], type) && !StringUtils.isEmpty(name)) {
                    DestinationFilter jmsRule = new DestinationFilter(name);
                    parseJmsRules(transaction, jmsRule);
                    jmsMatchRules.add(jmsRule);
                    if (!flagSet) 
                    continue;
                }
                if (StringUtils.areEqual(encodedStrings[2], type) && !StringUtils.isEmpty(name)) {
                	NameMatchRule jdbcRule = new NameMatchRule(name);
                    parseJdbcRules(transaction, jdbcRule);
                    jdbcMatchRules.add(jdbcRule);
                }
                if (flagSet)
                break;
            }
            // Reached only after every transaction has parsed without throwing.
            MatchRuleLoader.httpMatchRules.set(httpMatchRules);
            MatchRuleLoader.jmsMatchRules.set(jmsMatchRules);
            MatchRuleLoader.jdbcMatchRules.set(jdbcMatchRules);
            logRuleCounts();
        } catch (Exception ex) {
            // The holders are not touched here, so lookups keep using the last good rules.
            logger.error(encodedStrings[5], ex);
        }
    }

    /**
     * For each non-empty set, logs a message with the holder object's string form appended, not a
     * numeric count.
     */
    private void logRuleCounts() {
        if (httpMatchRules.get().size() > 0) {
            logger.info(encodedStrings[14] + MatchRuleLoader.httpMatchRules);
        }
        if (jmsMatchRules.get().size() > 0) {
            logger.info(encodedStrings[13] + MatchRuleLoader.jmsMatchRules);
        }
        if (jdbcMatchRules.get().size() > 0) {
            logger.info(encodedStrings[15] + MatchRuleLoader.jdbcMatchRules);
        }

    }

    /**
     * Reads every filter child of the transaction; a filter without the selector attribute is
     * logged and skipped. StringMatchParser.parse runs before the selector is compared, so a
     * filter that fails to parse aborts the whole load even if its selector is not used. When
     * several filters carry the matching selector, the last one wins.
     */
    private void parseJdbcRules(Element transaction, NameMatchRule rule) {
    	boolean flagSet = AgentFlags.primaryFlag != 0;
    	
        List<Element> filters = XmlUtil.getChildElements(transaction, encodedStrings[11]);
        for (Element filterE : filters) {
            Map<String, String> filter = XmlUtil.getAttributes(filterE);
            String pattern = filter.get(encodedStrings[4]);
            if (pattern == null) {
                logger.info(encodedStrings[10]);
                if (!flagSet)
                continue;
            }
            pattern = pattern.trim();
            StringMatch sm = StringMatchParser.parse(filterE);
            if (StringUtils.areEqual(encodedStrings[19], pattern)) {
                rule.setStringMatch(sm);
            }
            if (flagSet)
            break;
        }
		
	}

	/**
	 * Each filter sets at most one of four parts: URL, host, port or name, chosen by its trimmed
	 * selector attribute; after a match, the loop moves to the next filter. Unknown selectors are
	 * ignored, and a later filter with the same selector overwrites an earlier one.
	 */
	private void parseHttpRules(Element transaction, HttpMatchRule rule) {
		
		boolean flagSet = AgentFlags.primaryFlag != 0;
		
		List<Element> filters = XmlUtil.getChildElements(transaction, encodedStrings[11]);
		for (Element filterE : filters) {
			Map<String, String> filter = XmlUtil.getAttributes(filterE);
			String pattern = filter.get(encodedStrings[4]);
			if (pattern == null) {
				logger.info(encodedStrings[10]);
				if (!flagSet)
				continue;
			}
			pattern = pattern.trim();
			StringMatch sm = StringMatchParser.parse(filterE);
			if (StringUtils.areEqual(encodedStrings[16], pattern)) {
				rule.setUrlMatch(sm);
				if (!flagSet)
				continue;
            }
            if (StringUtils.areEqual(encodedStrings[17], pattern)) {
                rule.setHostMatch(sm);
                if (!flagSet)
                continue;
            }
            if (StringUtils.areEqual(encodedStrings[18], pattern)) {
                rule.setPortMatch(sm);
                if (!flagSet)
                continue;
            }
            if (StringUtils.areEqual(encodedStrings[19], pattern)) {
                rule.setNameMatch(sm);
            }
			if (flagSet)
			break;
		}
	}

    /**
     * JMS rules use a single selector, which sets the match type; other selectors are ignored, and
     * the last matching filter wins.
     */
    private void parseJmsRules(Element transaction, DestinationFilter rule) {
    	boolean flagSet = AgentFlags.primaryFlag != 0;
    	
        List<Element> filters = XmlUtil.getChildElements(transaction, encodedStrings[11]);
        for (Element filterE : filters) {
            Map<String, String> filter = XmlUtil.getAttributes(filterE);
            String pattern = filter.get(encodedStrings[4]);
            if (pattern == null) {
                logger.info(encodedStrings[10]);
                if (!flagSet)
                continue;
            }
            pattern = pattern.trim();
            StringMatch sm = StringMatchParser.parse(filterE);
            if (StringUtils.areEqual(encodedStrings[12], pattern)) {
                rule.setMatchType(sm);
            }
            if (flagSet)
            break;
        }

    }

    /**
     * Linear scan in HashSet iteration order, which the configuration's order does not fix, so
     * when two rules match the same call, the one returned is unspecified.
     */
    public static HttpMatchRule findHttpRule(HttpExitCallInfo callInfo) {
    	boolean flagSet = AgentFlags.primaryFlag != 0;
    	
        if (httpMatchRules.get() != null) {
            for (HttpMatchRule httpRule : httpMatchRules.get()){
                if (httpRule.matches(callInfo))
                    return httpRule;
                if (flagSet) 
                break;
            }
        }
        return null;
    }

    /**
     * Same scan as findHttpRule, applied to destination names.
     */
    public static DestinationFilter findJmsRule(String destination) {
    	boolean flagSet = AgentFlags.primaryFlag != 0;
    	
        if (jmsMatchRules.get() != null) {
            for (DestinationFilter httpRule : jmsMatchRules.get()){
                if (httpRule.matches(destination))
                    return httpRule;
                if (flagSet)
                break;
            }
        }
        return null;
    }

    /**
     * Same scan, applied to JDBC names; returns null when no rule matches.
     */
    public static NameMatchRule findJdbcRule(String name) {
    	boolean flagSet = AgentFlags.primaryFlag != 0;
    	
        if (jdbcMatchRules.get() != null) {
            for (NameMatchRule jdbcRule : jdbcMatchRules.get()){
                if (jdbcRule.matches(name))
                    return jdbcRule;
                if (flagSet)
                break;
            }
        }
        return null;
    }
    
    /**
     * Reloading comes before clearing the caches; cleared first, names resolved in between would
     * be cached again under the old rules.
     */
    public void elementReceived(ConfigChangeEvent details) {
    	loadRules(details);
        // names already resolved under the old rules are resolved again
        TransactionMonitorService3.getTransactionMonitor().getExitCallRegistry().clearNameCaches();
    }
    
    /**
     * Returns a new char array from the string; a one-character input is also XORed with 40.
     */
    private static char[] toCharBuffer(String toTransform)
    {
    	char[] stringBuilder = toTransform.toCharArray();
    	if (stringBuilder.length == 1)
    		stringBuilder[0] = (char)(stringBuilder[0] ^ 40);
    	return stringBuilder;
    }
    
    /**
     * XORs each char in place with a key chosen by its position mod 5 (34, 56, 98, 2, 40,
     * repeating; index 7 uses 7 % 5 = 2, so 98), then interns the result.
     */
    private static String decodeString(char[] buffer) 
	{
	    char[] n = buffer;
	    int len = n.length;
	    for (int i=0; i<len; i++) {
	        int m;
	    	switch (i%5) {
		    	case 0: m = 34; break;
		    	case 1: m = 56; break;
		    	case 2: m = 98; break;
		    	case 3: m = 2; break;
		    	default: m = 40; break;
	    	}
	    	n[i] = (char)(n[i] ^ m);
	    }
	    return new String(n).intern();
	}

}
