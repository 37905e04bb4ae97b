/*
 * Builds, once at class load, the backend discovery rules that the agent uses to identify the
 * backends of exit calls. The static block first fills one property map per kind of exit call. It
 * then creates a BackendDiscoveryRule for each kind and applies the matching controller mapping
 * and map to it, while the timer, thread and unmapped rules resolve their configured identities
 * instead. Last, it reflects over the constants of ExitPointSubTypes, pairs each String constant
 * with the loaded BackendDiscoveryConfig entries that have the same sub type, and publishes the
 * result in backendRules for findBackendConfig. All state is static, and the getters return the
 * fixed rules built by that block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointSubTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExitCallDefinitions
{
    /**
     * Used only to warn when a constant field of ExitPointSubTypes cannot be read or turned into a
     * rule during the static block.
     */
    private static Logger log = Logger.getLogger(decodeString(stringToChars("")));
    /**
     * The property maps are filled only in the static block, each pairing a key with a value. Web
     * service, JDBC, HTTP, RMI and JMS values come from ConfigKeys.keyFor, and messaging, detail,
     * mail, normalized and request values are strings built by decodeString.
     */
    public static Map<String, String> webServiceProperties = new HashMap();
    public static Map<String, String> soapProperties = new HashMap();
    public static Map<String, String> detailProperties = new HashMap();
    public static Map<String, String> mailProperties = new HashMap();
    public static Map<String, String> messagingProperties = new HashMap();
    public static Map<String, String> cacheProperties = new HashMap();
    public static Map<String, String> jdbcProperties = new HashMap();
    public static Map<String, String> httpProperties = new HashMap();
    public static Map<String, String> rmiProperties = new HashMap();
    public static Map<String, String> jmsDestinationProperties = new HashMap();
    public static Map<String, String> jmsQueueProperties = new HashMap();
    public static Map<String, String> additionalProperties = new HashMap();
    public static Map<String, String> jmsProperties = new HashMap();
    public static Map<String, String> jmsTopicProperties = new HashMap();
    public static Map<String, String> normalizedProperties = new HashMap();
    public static Map<String, String> requestProperties = new HashMap();
    /**
     * These fields are package-private and non-final. They are set once in the static block, but
     * code in the same package could reassign them, and each getter returns whatever the field
     * holds at call time.
     */
    static BackendDiscoveryRule webServiceRule;
    static BackendDiscoveryRule jdbcRule;
    static BackendDiscoveryRule httpRule;
    static BackendDiscoveryRule rmiRule;
    static BackendDiscoveryRule cacheRule;
    static BackendDiscoveryRule jmsDestinationRule;
    static BackendDiscoveryRule jmsQueueRule;
    static BackendDiscoveryRule timerRule;
    static BackendDiscoveryRule threadRule;
    static BackendDiscoveryRule unmappedRule;
    static BackendDiscoveryRule jmsTopicRule;
    static BackendDiscoveryRule httpClientRule;
    static BackendDiscoveryRule soapRule;
    static BackendDiscoveryRule jmsRule;
    static BackendDiscoveryRule messagingRule;
    static BackendDiscoveryRule detailRule;
    static BackendDiscoveryRule mailRule;
    static BackendDiscoveryRule normalizedRule;
    static BackendDiscoveryRule requestRule;
    /**
     * Maps an exit point sub type string to its rule. It is an empty HashMap while the static
     * block runs and is replaced at the end with the copy of the rules found through reflection.
     */
    public static Map<String, BackendDiscoveryRule> backendRules;

    /**
     * The getters do no work of their own and only return a rule that the static block has already
     * built and mapped.
     */
    public static BackendDiscoveryRule getWebServiceConfig()
    {
        return webServiceRule;
    }

    public static BackendDiscoveryRule getSoapConfig() {
        return soapRule;
    }

    public static BackendDiscoveryRule getJmsConfig() {
        return jmsRule;
    }

    public static BackendDiscoveryRule getHttpClientConfig() {
        return httpClientRule;
    }

    public static BackendDiscoveryRule getMessagingConfig() {
        return messagingRule;
    }

    public static BackendDiscoveryRule getDetailConfig() {
        return detailRule;
    }

    public static BackendDiscoveryRule getMailConfig() {
        return mailRule;
    }

    public static BackendDiscoveryRule getJdbcConfig() {
        return jdbcRule;
    }

    public static BackendDiscoveryRule getHttpConfig() {
        return httpRule;
    }

    public static BackendDiscoveryRule getRmiConfig() {
        return rmiRule;
    }

    public static BackendDiscoveryRule getCacheConfig() {
        return cacheRule;
    }

    public static BackendDiscoveryRule getJmsDestinationConfig() {
        return jmsDestinationRule;
    }

    public static BackendDiscoveryRule getJmsQueueConfig() {
        return jmsQueueRule;
    }

    public static BackendDiscoveryRule getTimerConfig() {
        return timerRule;
    }

    public static BackendDiscoveryRule getThreadConfig() {
        return threadRule;
    }

    public static BackendDiscoveryRule getJmsTopicConfig() {
        return jmsTopicRule;
    }

    public static BackendDiscoveryRule getNormalizedConfig() {
        return normalizedRule;
    }

    public static BackendDiscoveryRule getRequestConfig() {
        return requestRule;
    }

    /**
     * This is a plain map lookup by sub type. Under the Map contract it yields null for a sub type
     * that had no matching BackendDiscoveryConfig when the class loaded.
     */
    public static BackendDiscoveryRule findBackendConfig(String subType) {
        return backendRules.get(subType);
    }

    /**
     * Returns the characters of the string. When there is exactly one character, that character is
     * also XORed with a fixed char before decodeString sees it, so single-character inputs get two
     * transforms, while empty and longer inputs pass through unchanged.
     */
    private static char[] stringToChars(String s) { char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'H';
        return chars; } 
    // Reverses the XOR obfuscation applied to the stored string literals.
    private static String decodeString(char[] chars) { int j = chars.length;
        char[] buffer = chars;

        // The array is changed in place, so the input array and the result share storage. Each
        // character is XORed with one of five key chars, chosen by its index modulo 5, so the key
        // pattern repeats every five positions. For example, index 7 gives 7 % 5 = 2, so it uses
        // the same key as index 2.
        for (int k = 0; k < j; ++k) {
            chars = buffer;
            int p = k;
            char c = chars[k];

            chars[p] = (char)(c ^ (
                (k % 5 == 0) ? 7 : ((k % 5 == 1) ? 'l' : ((k % 5 == 2) ? 'e' : ((k % 5 == 3) ? 'y' : 'H')))));
        }

        // Interning makes equal results share one String instance, so several decodeString calls
        // that produce equal text return the same object.
        return new String(buffer).intern(); }

    static
    {
        // Any lookup through findBackendConfig made while this block is still running sees this
        // empty map, not the rules found later.
        backendRules = new HashMap();

        // Every value here is a ConfigKeys.keyFor result built from the same constant passed
        // twice. If two decoded keys in one map are equal, the later put replaces the earlier one,
        // so the order of these lines decides which value stays.
        webServiceProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        webServiceProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
        webServiceProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME));
        webServiceProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.SOAP_ACTION, WebServiceExitCallConstants.SOAP_ACTION));
        webServiceProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME));

        // The SOAP map repeats four of the five web service entries, but it is a separate map, so
        // changing one of them does not affect the other.
        soapProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        soapProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
        soapProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME));
        soapProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(WebServiceExitCallConstants.SOAP_ACTION, WebServiceExitCallConstants.SOAP_ACTION));

        // Unlike the maps above, the messaging, detail and mail values are decoded strings rather
        // than ConfigKeys lookups.
        messagingProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        messagingProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        messagingProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        messagingProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        messagingProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        messagingProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        messagingProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        detailProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));

        mailProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        mailProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        mailProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        mailProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));
        mailProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")));

        // The JDBC map has six entries, covering host, port, schema, vendor, major version and
        // URL, and each is keyed through ConfigKeys.keyFor.
        jdbcProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JDBCExitCallConstants.HOST, JDBCExitCallConstants.HOST));
        jdbcProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JDBCExitCallConstants.PORT, JDBCExitCallConstants.PORT));
        jdbcProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JDBCExitCallConstants.SCHEMA, JDBCExitCallConstants.SCHEMA));
        jdbcProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JDBCExitCallConstants.VENDOR, JDBCExitCallConstants.VENDOR));
        jdbcProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JDBCExitCallConstants.MAJOR_VERSION, JDBCExitCallConstants.MAJOR_VERSION));
        jdbcProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JDBCExitCallConstants.URL, JDBCExitCallConstants.URL));

        httpProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(HTTPExitCallConstants.HOST, HTTPExitCallConstants.HOST));
        httpProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(HTTPExitCallConstants.PORT, HTTPExitCallConstants.PORT));
        httpProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI));
        httpProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(HTTPExitCallConstants.QUERY_STRING, HTTPExitCallConstants.QUERY_STRING));

        rmiProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(RMIExitCallConstants.HOST, RMIExitCallConstants.HOST));
        rmiProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(RMIExitCallConstants.PORT, RMIExitCallConstants.PORT));
        rmiProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(RMIExitCallConstants.URL, RMIExitCallConstants.URL));

        // The three JMS destination variants (destination, queue and topic) and the general JMS
        // map are built as four separate maps with overlapping entries, so each rule can receive a
        // different set of properties.
        jmsDestinationProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsDestinationProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsDestinationProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        jmsQueueProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsQueueProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));

        jmsProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST));
        jmsProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        jmsTopicProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsTopicProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsTopicProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST));
        jmsTopicProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.PORT, JMSExitCallConstants.PORT));
        jmsTopicProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.MAJOR_VERSION, JMSExitCallConstants.MAJOR_VERSION));
        jmsTopicProperties.put(decodeString(stringToChars("")), ConfigKeys.keyFor(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        // Each value is lowercased after decoding, using the default locale of toLowerCase(), so
        // the normalized and request mappings always hold lower-case values.
        normalizedProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")).toLowerCase());
        normalizedProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")).toLowerCase());
        normalizedProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")).toLowerCase());
        normalizedProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")).toLowerCase());

        requestProperties.put(decodeString(stringToChars("")), decodeString(stringToChars("")).toLowerCase());

        // Every property map is fully populated before any rule applies it, because the mapping
        // calls come only after all the puts above.
        jdbcRule = new BackendDiscoveryRule(ControllerConstants.JDBC_TYPE);
        jdbcRule.applyPropertyMapping(ControllerConstants.JDBC_MAPPING, jdbcProperties);

        mailRule = new BackendDiscoveryRule(ControllerConstants.MAIL_TYPE);
        mailRule.applyPropertyMapping(ControllerConstants.MAIL_MAPPING, mailProperties);

        httpRule = new BackendDiscoveryRule(ControllerConstants.HTTP_TYPE);
        httpRule.applyPropertyMapping(ControllerConstants.HTTP_MAPPING, httpProperties);

        rmiRule = new BackendDiscoveryRule(ControllerConstants.RMI_TYPE);
        rmiRule.applyPropertyMapping(ControllerConstants.RMI_MAPPING, rmiProperties);

        webServiceRule = new BackendDiscoveryRule(ControllerConstants.WEB_SERVICE_TYPE);
        webServiceRule.applyPropertyMapping(ControllerConstants.WEB_SERVICE_MAPPING, webServiceProperties);

        soapRule = new BackendDiscoveryRule(ControllerConstants.SOAP_TYPE);
        soapRule.applyPropertyMapping(ControllerConstants.SOAP_MAPPING, soapProperties);

        jmsDestinationRule = new BackendDiscoveryRule(ControllerConstants.JMS_DESTINATION_TYPE);
        jmsDestinationRule.applyPropertyMapping(ControllerConstants.JMS_DESTINATION_MAPPING, jmsDestinationProperties);

        jmsQueueRule = new BackendDiscoveryRule(ControllerConstants.JMS_QUEUE_TYPE);
        jmsQueueRule.applyPropertyMapping(ControllerConstants.JMS_QUEUE_MAPPING, jmsQueueProperties);

        // The timer, thread and unmapped rules get no property mapping. They resolve their
        // configured identities instead.
        timerRule = new BackendDiscoveryRule(ControllerConstants.TIMER_TYPE);
        timerRule.resolveConfiguredIdentities();

        threadRule = new BackendDiscoveryRule(ControllerConstants.THREAD_TYPE);
        threadRule.resolveConfiguredIdentities();

        unmappedRule = new BackendDiscoveryRule(ControllerConstants.UNMAPPED_TYPE);
        unmappedRule.resolveConfiguredIdentities();

        httpClientRule = new BackendDiscoveryRule(ControllerConstants.HTTP_CLIENT_TYPE);
        // The HTTP client rule reuses httpProperties, the same map object passed to httpRule, so
        // both rules are given identical entries.
        httpClientRule.applyPropertyMapping(ControllerConstants.HTTP_CLIENT_MAPPING, httpProperties);

        jmsRule = new BackendDiscoveryRule(ControllerConstants.JMS_TYPE);
        jmsRule.applyPropertyMapping(ControllerConstants.JMS_MAPPING, jmsProperties);

        messagingRule = new BackendDiscoveryRule(ControllerConstants.MESSAGING_TYPE);
        messagingRule.applyPropertyMapping(ControllerConstants.MESSAGING_MAPPING, messagingProperties);

        detailRule = new BackendDiscoveryRule(ControllerConstants.DETAIL_TYPE);
        detailRule.applyPropertyMapping(ControllerConstants.DETAIL_MAPPING, detailProperties);

        jmsTopicRule = new BackendDiscoveryRule(ControllerConstants.JMS_TOPIC_TYPE);
        jmsTopicRule.applyPropertyMapping(ControllerConstants.JMS_TOPIC_MAPPING, jmsTopicProperties);

        cacheRule = new BackendDiscoveryRule(ControllerConstants.CACHE_TYPE);
        // Nothing in this class puts entries into cacheProperties, so the cache rule is given that
        // map as it stands after its field initializer.
        cacheRule.applyPropertyMapping(ControllerConstants.CACHE_MAPPING, cacheProperties);

        normalizedRule = new BackendDiscoveryRule(ControllerConstants.NORMALIZED_TYPE);
        normalizedRule.applyPropertyMapping(ControllerConstants.NORMALIZED_MAPPING, normalizedProperties);

        requestRule = new BackendDiscoveryRule(ControllerConstants.REQUEST_TYPE);
        requestRule.applyPropertyMapping(ControllerConstants.REQUEST_MAPPING, requestProperties);

        // This map collects the rules found by reflection. Only its copy is ever published.
        Map discoveredRules = new HashMap();

        // Build a rule for every configured backend whose exit point sub type matches a declared constant.
        List constantFields = ReflectionUtil.getFields(ExitPointSubTypes.class);
        // The configs are loaded once here and then scanned in full for every constant field,
        // which costs fields × configs comparisons.
        BackendDiscoveryConfig[] configs = BackendConfigLoader.getBackendDiscoveryConfigs();
        Iterator iterator = constantFields.iterator();

        while (iterator.hasNext())
        {
            Field field = (Field)iterator.next();
            try
            {
                // get(null) reads a static field. A non-static field would throw, and the catch
                // below logs that field and moves on to the next one.
                Object value = field.get(null);
                // Constants that are not Strings, or that are null, are skipped without any log
                // entry.
                if ((value != null) && ((value instanceof String)))
                {
                    String subType = (String)value;
                    for (BackendDiscoveryConfig config : configs)
                    {
                        // If several configs share a sub type, each one builds and resolves its
                        // own rule, but the later put replaces the earlier one, so the last
                        // matching config in the array wins.
                        if (subType.equals(config.getExitPointSubType()))
                        {
                            // These rules are built from the config itself rather than from a
                            // controller mapping, and they are resolved at once so they are ready
                            // when stored.
                            BackendDiscoveryRule rule = new BackendDiscoveryRule(config);
                            rule.resolveConfiguredIdentities();
                            discoveredRules.put(subType, rule);
                        }
                    }

                }

            }
            catch (Exception e)
            {
                // An exception thrown while resolving one config ends the scan of configs for that
                // field only. Rules already stored for other fields are kept, and the loop goes on
                // to the next field.
                log.warn(decodeString(stringToChars("")) + field);
            }
        }

        // backendRules now holds only sub types found both among the ExitPointSubTypes constants
        // and in the loaded configs.
        backendRules = CollectionUtils2.copyOf(discoveredRules);
    }
}
