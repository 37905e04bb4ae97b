/*
 * Turns a match-point configuration element into a TransactionMatchPointConfig.
 * parseMatchPointConfig reads one root attribute, then builds the discovery config and the set of
 * custom match points. The discovery config combines a naming scheme resolved through the
 * ConfigSource, exclude rules, an optional resolution and naming properties. Each rule element is
 * found under the name the EndpointStrategy reports, and that strategy builds the IMatchPointRule.
 * The element is fixed at construction, so one instance parses one configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.DiscoveryResolutionParser;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.DomUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatchPointConfigParser
{
    private static final Logger logger;
    /**
     * The parsing methods index into this table by fixed position. Index 4 is the attribute read
     * as a boolean on both the root element and the discovery element.
     */
    private static final String[] strings = new String[] { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
    private EndpointStrategy ruleParser;
    private ConfigSource namingSchemeResolver;
    /**
     * May be null. parseMatchPointConfig then returns a config with matching off and no discovery
     * or custom points.
     */
    private Element configElement;

    public MatchPointConfigParser(Element configElement, EndpointStrategy ruleParser, ConfigSource namingSchemeResolver) {
        this.configElement = configElement;
        this.ruleParser = ruleParser;
        this.namingSchemeResolver = namingSchemeResolver;
    }

    public TransactionMatchPointConfig parseMatchPointConfig() {
        if (this.configElement != null) {
            if (logger.isTraceEnabled()) {
                logger.trace(strings[15] + DomUtil.toXmlString(this.configElement));
            }
            Map matchPointProperties = XmlUtil.getAttributes(this.configElement);
            // Boolean.parseBoolean gives false for a missing attribute or any text other than a
            // case-insensitive "true".
            boolean matchPointEnabled = Boolean.parseBoolean((String)matchPointProperties.get(strings[4]));
            MatchPointDiscoveryConfig discoveryConfig = this.parseDiscoveryConfig(this.configElement);
            // The custom match-point set is null when its container child is absent.
            return new TransactionMatchPointConfig(matchPointEnabled, discoveryConfig, this.parseCustomMatchPoints());
        }
        logger.debug(strings[14]);
        return new TransactionMatchPointConfig(false, null, null);
    }

    private Set<CustomMatchPointDefinition> parseCustomMatchPoints() {
        Element cmpElement = XmlUtil.getChildElement(this.configElement, strings[13]);
        if (cmpElement != null) {
            return this.parseCustomMatchPointDefinitions(cmpElement);
        }
        return null;
    }

    private MatchPointDiscoveryConfig parseDiscoveryConfig(Element txDefnEl) {
        logger.trace(strings[2]);
        Element mpDiscoveryConfigEl = XmlUtil.getChildElement(txDefnEl, strings[7]);
        if (mpDiscoveryConfigEl == null) {
            logger.debug(strings[1]);
            // Without a discovery child, discovery is off and has no naming scheme and no exclude
            // rules.
            return new AgentMatchPointDiscoveryConfig(false, null, null, logger);
        }
        boolean isDiscoveryEnabled = Boolean.parseBoolean(XmlUtil.getAttributes(mpDiscoveryConfigEl).get(strings[4]));
        Element namingEl = XmlUtil.getChildElement(mpDiscoveryConfigEl, strings[0]);
        // The type string selects the NamingScheme through the ConfigSource, and it is also
        // recorded on the DiscoveryNamingConfig.
        String namingSchemeType = XmlUtil.getAttributes(namingEl).get(strings[5]);
        logger.trace(strings[8] + namingSchemeType);
        NamingScheme normalizer = this.namingSchemeResolver.getNamingScheme(namingSchemeType);
        AgentMatchPointDiscoveryConfig mDiscoveryConfig = new AgentMatchPointDiscoveryConfig(isDiscoveryEnabled, normalizer, this.parseExcludeRules(mpDiscoveryConfigEl), logger);
        DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig();
        namingConfig.setNamingSchemeType(namingSchemeType);
        mDiscoveryConfig.setNamingConfig(namingConfig);
        String resolutionVal = mpDiscoveryConfigEl.getAttribute(strings[3]);
        // DOM getAttribute returns an empty string for an absent attribute, so the empty check is
        // what leaves setDiscoveryResolution uncalled.
        if (resolutionVal != null && !"".equals(resolutionVal)) {
            mDiscoveryConfig.setDiscoveryResolution(DiscoveryResolutionParser.parse(resolutionVal));
        }
        Map<String, String> namingProps = XmlUtil.readProperties(namingEl, strings[6]);
        // The property map is converted in two separate calls, one for the discovery config and
        // one for the naming config.
        mDiscoveryConfig.setNamingSchemeProperties(NameValuePair.convertMap(namingProps));
        namingConfig.setProperties(NameValuePair.convertMap(namingProps));
        return mDiscoveryConfig;
    }

    private Set<CustomMatchPointDefinition> parseCustomMatchPointDefinitions(Element cmpsEl) {
        boolean controlFlag = AgentFlags.controlFlag;
        List<Element> cmps = XmlUtil.getChildElements(cmpsEl, strings[21]);
        HashSet<CustomMatchPointDefinition> definitions = new HashSet<CustomMatchPointDefinition>();
        for (Element cmpEl : cmps) {
            try {
                CustomMatchPointDefinition def = this.parseCustomMatchPointDefinition(cmpEl);
                definitions.add(def);
            }
            catch (Throwable t) {
                logger.warn(strings[20], t);
            }
            // With controlFlag true, the loop stops after the first child, whether that child
            // parsed or failed.
            if (controlFlag) break;
        }
        return definitions;
    }

    private CustomMatchPointDefinition parseCustomMatchPointDefinition(Element cmpEl) {
        Map<String, String> props = XmlUtil.getAttributes(cmpEl);
        String groupName = props.get(strings[19]);
        long groupId = StringUtils.parseLong(props.get(strings[17]), 0);
        // The rule child's element name comes from the EndpointStrategy, so the expected rule
        // format is whatever that strategy defines.
        Element mpRuleEl = XmlUtil.getChildElement(cmpEl, this.ruleParser.getRuleElementName());
        // The trace check keeps the XML serialization from running unless trace output is on.
        if (logger.isTraceEnabled()) {
            logger.trace(strings[16] + DomUtil.toXmlString(mpRuleEl));
        }
        IMatchPointRule mpRule = this.parseMatchPointRule(mpRuleEl);
        if (logger.isTraceEnabled()) {
            logger.trace(strings[18] + mpRule);
        }
        CustomMatchPointDefinition mpDefn = new CustomMatchPointDefinition(groupName, mpRule);
        // The id is set after construction because the constructor takes only the group name and
        // the rule.
        mpDefn.setId(groupId);
        return mpDefn;
    }

    private ExcludeRule[] parseExcludeRules(Element ruleContainerEl) {
        boolean controlFlag = AgentFlags.controlFlag;
        Element excludeRootEl = XmlUtil.getChildElement(ruleContainerEl, strings[11]);
        if (excludeRootEl == null) {
            // Returns an empty array rather than null when there is no exclude container.
            return new ExcludeRule[0];
        }
        List<Element> excludeElList = XmlUtil.getChildElements(excludeRootEl, strings[9]);
        // The array is sized to the child count. If controlFlag ends the loop early, later slots
        // stay null: for example, three exclude children give one rule and two nulls.
        ExcludeRule[] ruleArr = new ExcludeRule[excludeElList.size()];
        int i = 0;
        for (Element ruleEl : excludeElList) {
            Element mpRuleEl = XmlUtil.getChildElement(ruleEl, this.ruleParser.getRuleElementName());
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + DomUtil.toXmlString(mpRuleEl));
            }
            IMatchPointRule mpRule = this.parseMatchPointRule(mpRuleEl);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[10] + mpRule);
            }
            // Exclude rules get a null first argument, where custom definitions get a group name.
            ruleArr[i++] = new ExcludeRule(null, mpRule);
            if (controlFlag) break;
        }
        return ruleArr;
    }

    private IMatchPointRule parseMatchPointRule(Element matchPointRuleEl) {
        // Exclude rules and custom match points both build their rules through the same strategy
        // call.
        return this.ruleParser.createRule(matchPointRuleEl);
    }

    private static char[] toChars(String string) {
        char[] charArray = string.toCharArray();
        // A one-character string is XORed with 46 here and with 95 at index 0 in decode, a net XOR
        // of 113.
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 46);
        }
        return charArray;
    }

    // Reverses the XOR encoding of the stored strings
    private static String decode(char[] chars) {
        int key;
        int length = chars.length;
        // Indexes 0 to 4 use the keys 95, 92, 111, 79 and 46, and index 5 starts over at 95.
        for (int i = 0; length > i; ++i) {
            switch (i % 5) {
                case 0: {
                    key = 95;
                    break;
                }
                case 1: {
                    key = 92;
                    break;
                }
                case 2: {
                    key = 111;
                    break;
                }
                case 3: {
                    key = 79;
                    break;
                }
                default: {
                    key = 46;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs after the strings initializer in source order and assigns the final logger before
        // any instance exists.
        logger = Logger.getLogger(decode(toChars("")));
    }
}
