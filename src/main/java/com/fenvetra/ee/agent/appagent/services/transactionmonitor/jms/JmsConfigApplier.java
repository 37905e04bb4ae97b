/*
 * Builds the identity and display name of a JMS exit call from a set of backend discovery rules.
 * The rules live in one static, volatile `ExitCallConfig` that `applyRules` replaces as a whole
 * and that every instance reads. `buildExitCall2` labels the current transaction record with the
 * provider name. It then either uses the first rule, when the config is the default definition, or
 * selects a rule and builds a key from property values. The selected rule is kept on the instance
 * and read later by `buildIdentifyingProperties` and `buildDisplayName`. For a non-default config,
 * `buildExitCall2` must therefore run first on the same instance. `getRuntimeValue` supplies
 * single property values by name from the destination or from provider information found through
 * the invoked object's class loader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JmsConfigApplier extends JmsExitCall {
    private static final Logger log;
    private static final String[] cachedValues;
    /**
     * Starts as `AbstractExitCallProcessor.defaultConfig` and is swapped whole by `applyRules`.
     * Because it is volatile, a thread building an exit call sees either the old or the new
     * config, never a partly built one.
     */
    private static volatile ExitCallConfig configuration;
    /**
     * Holds one leading entry followed by the six `JMSExitCallConstants` names. It is passed with
     * `cachedValues` to the inherited display-name builder, so its order matters.
     */
    private static final String[] propertyNames;
    private static final String[] strings;
    /**
     * Key built by `buildExitCall2` for a non-default config; it stays null on the default path.
     */
    private String resolvedName;
    /**
     * Rule chosen by `buildExitCall2` for a non-default config. While it is null,
     * `buildIdentifyingProperties` throws and `buildDisplayName` falls back to the vendor.
     */
    private BackendDiscoveryRule discoveryRule = null;

    static {
        strings = new String[]{JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars(""))};
        JmsConfigApplier.configuration = AbstractExitCallProcessor.defaultConfig;
        log = Logger.getLogger(JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")));
        propertyNames = new String[]{JmsConfigApplier.decodeString(JmsConfigApplier.decodeChars("")), JMSExitCallConstants.VENDOR.name(), JMSExitCallConstants.DESTINATION_NAME.name(), JMSExitCallConstants.DESTINATION_TYPE.name(), JMSExitCallConstants.HOST.name(), JMSExitCallConstants.PORT.name(), JMSExitCallConstants.MAJOR_VERSION.name()};
        // Sized from `propertyNames`, which has 7 entries, so the two arrays have the same length.
        // As a static field it is shared by all instances.
        cachedValues = new String[JmsConfigApplier.propertyNames.length];
    }

    public JmsConfigApplier(final MethodExecutionEnvironment me, final JmsDestinationInfo jmsDestinationInfo) {
        super(me, jmsDestinationInfo);
    }

    public static void applyRules(final List<BackendDiscoveryRule> rules, final boolean optimizeForSpeed) {
        // Builds a new config from the speed flag, the rule list, and whatever `matchesSingle`
        // derives from those rules and the JMS topic definition. It is then published with a
        // single volatile write.
        JmsConfigApplier.configuration = new ExitCallConfig(optimizeForSpeed, rules, matchesSingle(rules, ExitCallDefinitions.getJmsTopicConfig()));
    }

    @Override
    public boolean isEnabled() {
        return JmsConfigApplier.configuration.isEnabled();
    }

    @Override
    public String getRuntimeValue(final ExitCallProperty property, final TransactionRecord root, final Object fInstance) {
        // Looked up from the invoked object on every call. Only the three provider-info branches
        // below use it.
        final ClassLoader classLoader = ClassLoaderFinder.forObject(this.environment.getInvokedObject());
        if (property.getName().equals(JmsConfigApplier.strings[6])) {
            final String destName = this.destination.getDestinationName();
            // A null or empty name is replaced by the shared fallback `strings[16]`, so callers
            // get that fallback rather than an empty value. The type and vendor branches do the
            // same.
            return StringUtils.isEmpty(destName) ? JmsConfigApplier.strings[16] : destName;
        }
        if (property.getName().equals(JmsConfigApplier.strings[12])) {
            final String destName = this.destination.getDestinationType().toString();
            return StringUtils.isEmpty(destName) ? JmsConfigApplier.strings[16] : destName;
        }
        if (property.getName().equals(JmsConfigApplier.strings[4])) {
            try {
                // The lookup runs twice, once for the emptiness test and once for the result. A
                // failure is logged and yields null instead of propagating to the caller.
                return StringUtils.isEmpty(JmsProviderInfo.getVersionFromLoader(classLoader)) ? JmsConfigApplier.strings[16] : JmsProviderInfo.getVersionFromLoader(classLoader);
            } catch (Exception e) {
                JmsConfigApplier.log.warn(JmsConfigApplier.strings[8], e);
                return null;
            }
        }
        if (property.getName().equals(JmsConfigApplier.strings[10])) {
            try {
                return StringUtils.isEmpty(JmsProviderInfo.getBuildFromLoader(classLoader)) ? JmsConfigApplier.strings[16] : JmsProviderInfo.getBuildFromLoader(classLoader);
            } catch (Exception e) {
                JmsConfigApplier.log.warn(JmsConfigApplier.strings[15], e);
                return null;
            }
        }
        if (property.getName().equals(JmsConfigApplier.strings[11])) {
            try {
                return StringUtils.isEmpty(JmsProviderInfo.getVendorFromLoader(classLoader)) ? JmsConfigApplier.strings[16] : JmsProviderInfo.getVendorFromLoader(classLoader);
            } catch (Exception e) {
                JmsConfigApplier.log.warn(JmsConfigApplier.strings[14], e);
                return null;
            }
        }
        if (property.getName().equals(JmsConfigApplier.strings[7])) {
            return StringUtils.isEmpty(this.destination.getVendor()) ? JmsConfigApplier.strings[16] : this.destination.getVendor();
        }
        // Any property name outside the six handled above is logged and rejected with
        // `IllegalStateException`. Every configured property must therefore be one of them.
        JmsConfigApplier.log.debug(JmsConfigApplier.strings[5] + property.getName());
        throw new IllegalStateException(JmsConfigApplier.strings[13] + property.getName() + JmsConfigApplier.strings[9]);
    }

    @Override
    public ExitCallIdentity buildExitCall2() {
        try {
            final TransactionRecord root = TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
            final String providerName = JmsProviderInfo.getProviderName(this.environment.getInvokedObject());
            // The label is set before the rule check, so the record carries the provider name even
            // when no exit call is returned.
            root.setLabel(providerName);
            // With a null or empty rule list, no exit call is built. The method warns with the
            // record's exit point type and returns null.
            if (JmsConfigApplier.configuration.getRules() == null || JmsConfigApplier.configuration.getRules().isEmpty()) {
                JmsConfigApplier.log.warn(JmsConfigApplier.strings[19] + root.getExitPointType().name());
                return null;
            }
            if (JmsConfigApplier.configuration.isDefaultDefinition()) {
                if (JmsConfigApplier.log.isDebugEnabled()) {
                    JmsConfigApplier.log.debug(JmsConfigApplier.strings[17]);
                }
                // On the default definition the first rule becomes the span and the provider name
                // becomes the exit call name. `discoveryRule` stays null on this path.
                root.setSpan(JmsConfigApplier.configuration.getRules().get(0));
                return this.buildExitCallInfo(providerName);
            }
            // The array has one slot per identity matcher of the JMS topic config.
            // `selectExitPoint` fills it, and `buildKey` then reads it, so the two calls must stay
            // in this order.
            final String[] propertyValues = new String[ExitCallDefinitions.getJmsTopicConfig().getIdentityMatchers().length];
            this.discoveryRule = this.selectExitPoint(JmsConfigApplier.configuration.getRules(), propertyValues, root, this.environment.getInvokedObject());
            this.resolvedName = this.buildKey(this.discoveryRule, propertyValues, root, this.environment.getInvokedObject());
            root.setSpan(this.discoveryRule);
            return this.buildExitCallInfo(this.resolvedName);
        } catch (Exception e2) {
            JmsConfigApplier.log.error(JmsConfigApplier.strings[18], e2);
            return null;
        }
    }

    @Override
    protected Map<String, String> buildIdentifyingProperties(final TransactionRecord bt) throws Exception {
        // Three cases. The default definition uses the destination-based map. A rule chosen by
        // `buildExitCall2` recomputes values through `collectProperties` into a fresh array. With
        // neither, the method throws.
        if (JmsConfigApplier.configuration.isDefaultDefinition()) {
            if (JmsConfigApplier.log.isDebugEnabled()) {
                JmsConfigApplier.log.debug(JmsConfigApplier.strings[1]);
            }
            return this.buildDestinationProperties();
        }
        if (this.discoveryRule != null) {
            if (JmsConfigApplier.log.isDebugEnabled()) {
                JmsConfigApplier.log.debug(JmsConfigApplier.strings[0] + this.discoveryRule.getName() + JmsConfigApplier.strings[3]);
            }
            final String[] propertyValues = new String[ExitCallDefinitions.getJmsTopicConfig().getIdentityMatchers().length];
            return this.collectProperties(propertyValues, this.discoveryRule, bt, this.environment.getInvokedObject());
        }
        throw new IllegalStateException(JmsConfigApplier.strings[2]);
    }

    protected Map<String, String> buildDestinationProperties() throws Exception {
        final int counter = AgentFlags.counter;
        final Map<String, String> identifyingProperties = new HashMap<String, String>();
        // Every key is built with `ConfigKeys.keyFor`. The destination name is the provider name,
        // and the type is always the `QUEUE` key, whatever the real destination is.
        identifyingProperties.put(ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME), JmsProviderInfo.getProviderName(this.environment.getInvokedObject()));
        identifyingProperties.put(ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE), ConfigKeys.keyFor(MessageDestinationType.QUEUE, MessageDestinationType.QUEUE));
        final ClassLoader classLoader = ClassLoaderFinder.forObject(this.environment.getInvokedObject());
        // If one of these three lookups throws, the keys already put stay and the rest are
        // missing. The name, type and vendor entries are still returned.
        try {
            identifyingProperties.put(ConfigKeys.keyFor(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST), JmsProviderInfo.getVersionFromLoader(classLoader));
            identifyingProperties.put(ConfigKeys.keyFor(JMSExitCallConstants.PORT, JMSExitCallConstants.PORT), JmsProviderInfo.getBuildFromLoader(classLoader));
            identifyingProperties.put(ConfigKeys.keyFor(JMSExitCallConstants.MAJOR_VERSION, JMSExitCallConstants.MAJOR_VERSION), JmsProviderInfo.getVendorFromLoader(classLoader));
        } catch (Exception e) {
            JmsConfigApplier.log.warn(JmsConfigApplier.strings[22] + this.environment, e);
        }
        // The vendor is put after the try block, so it is present even when the class loader
        // lookups fail.
        identifyingProperties.put(ConfigKeys.keyFor(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR), this.destination.getVendor());
        if (JmsConfigApplier.log.isDebugEnabled()) {
            JmsConfigApplier.log.debug(JmsConfigApplier.strings[20] + this.environment + JmsConfigApplier.strings[21] + identifyingProperties);
        }
        if (counter != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
        return identifyingProperties;
    }

    @Override
    protected String buildDisplayName(final Map<String, String> ids, final Map<String, String> properties) {
        int counter = AgentFlags.counter;
        String name = this.destination.getVendor();
        if (JmsConfigApplier.configuration.isDefaultDefinition()) {
            return this.destination.getVendor() + "" + ids.get(ConfigKeys.keyFor(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        }
        if (this.discoveryRule != null) {
            if (ids == null || ids.isEmpty()) {
                name = this.discoveryRule.getName();
            } else {
                name = this.buildDisplayName(JmsConfigApplier.propertyNames, JmsConfigApplier.cachedValues, ids, this.discoveryRule);
                if (counter != 0) {
                    name = this.discoveryRule.getName();
                }
            }
        }
        final String sName = name;
        if (AgentFlags.toggle) {
            counter++;
            AgentFlags.counter = counter;
        }
        return sName;
    }

    /**
     * Input of exactly one character has that character XORed with a fixed character. Empty or
     * longer input is returned unchanged, and the result is passed on to `decodeString`.
     */
    private static char[] decodeChars(final String strings) {
        final char[] bytes = strings.toCharArray();
        if (bytes.length == 1) {
            final int n = 0;
            bytes[n] ^= '[';
        }
        return bytes;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(final char[] bytes) {
        // Each character is XORed in place with a key picked by its index modulo 5. For example,
        // index 7 gives 7 % 5 = 2, which selects 15. The result is interned.
        int n;
        for (int length = bytes.length, i = 0; i < length; ++i) {
            switch (i % 5) {
                case 0: {
                    n = 2;
                    break;
                }
                case 1: {
                    n = 55;
                    break;
                }
                case 2: {
                    n = 15;
                    break;
                }
                case 3: {
                    n = 51;
                    break;
                }
                default: {
                    n = 91;
                    break;
                }
            }
            bytes[i] ^= (char)n;
        }
        return new String(bytes).intern();
    }
}
