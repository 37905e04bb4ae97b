/*
 * Converts the controller's backend discovery configurations into the protobuf BackendConfig that
 * the proxy agent consumes. buildConfig groups each enabled configuration by exit-point type and
 * hands it to a per-type converter. That converter builds a BackendRule from a shared header, an
 * optional match rule filled by the apply*Conditions methods, and a naming rule filled by the
 * apply*Options methods. Each enabled identity option becomes an ExpressionNode tree through
 * buildNamingExpression, which may wrap split or regex results in a merge node via
 * applyMergeAction. Every name comparison reads the static strings table, filled by the static
 * initializer before any method runs, and each method copies AgentFlags.flag into a local that
 * changes its loop and switch exits.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.Common;
import appdynamics.pb.Instrumentation;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds only static members, and no shown code changes static state after class initialization, so
 * repeated buildConfig calls do not influence one another.
 */
public class BackendConfigMapper {
    /**
     * Assigned as the last step of the static initializer; nothing earlier in that initializer
     * logs, so no code reads it before it is set.
     */
    protected static final Logger LOG;

    private static final String EMPTY_A
            = "";

    /**
     * Separator handed to StringSplitter.split in the caller-chain branch of
     * buildNamingExpression, where it cuts one action value into a sequence of method names.
     */
    private static final String callerSeparator;
    private static final String EMPTY_D
            = "";
    private static final String EMPTY_E
            = "";
    /**
     * Lookup table read by index everywhere: identity names, naming option and action names,
     * custom sub-types and log prefixes. Order is significant because every comparison refers to a
     * fixed position, so inserting or removing an entry shifts the meaning of every later index.
     */
    private static final String[] strings;

    // decodes the string table at class load
    static {
        // Each literal becomes a char array through xorToChars and is then transformed and
        // interned by xorToString; the separator goes through the same two steps as the table
        // entries.
        callerSeparator = xorToString(xorToChars(""));
        // Forty-one entries, positions 0 through 40, and each position is referenced by at least
        // one method below.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""};
        // The results go into a new array of the same length, so position i of strings corresponds
        // to position i of the literal list.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = xorToString(xorToChars(encoded[index]));
        }
        // Assigned only after every entry is transformed, during class initialization, so no
        // caller sees a partly filled table.
        strings = decoded;
        // The logger name passes through the same transformation as the table entries.
        LOG = Logger.getLogger(xorToString(xorToChars("")));
    }

    /**
     * Builds and returns the BackendConfig for the given controller configurations in two phases.
     * The first phase groups RuleEntry objects per type into sorted sets. The second flattens each
     * set into a list in its sorted order. An empty collection yields an empty association map,
     * which is still passed to buildBackendConfig. A configuration whose type matches no branch
     * adds nothing except a warning.
     */
    public static BackendCfg.BackendConfig buildConfig(Collection<BackendDiscoveryConfig> backendConfigsFromController) {
        // Read once into a local; every loop below consults this copy rather than the field.
        boolean flag = AgentFlags.flag;
        // Keys are exit-point type names for the built-in types and sub-type strings for the two
        // custom kinds. Each value is ordered by EntryOrdering, and because TreeSet.add does not
        // replace, two entries that comparator reports as equal collapse to the first one added.
        Map<String, TreeSet<RuleEntry>> typeRules = new HashMap<String, TreeSet<RuleEntry>>();
        for (BackendDiscoveryConfig bdc : backendConfigsFromController) {
            // Configurations with discovery turned off are dropped before any conversion, unless
            // the flag is set.
            if ((!bdc.isDiscoveryEnabled()) && (!flag)) {
                continue;
            }
            // The labelled block lets a matched branch jump past the remaining type checks and the
            // warning at its end. When the flag is clear, each configuration therefore lands in at
            // most one type bucket.
            matched:
            {
                // Built-in types compare the enum constant's name with the exit-point type string;
                // a null type string fails every equals check and reaches the warning.
                if (TransactionExitPointType.CACHE.name().equals(bdc.getExitPointType())) {
                    Set<RuleEntry> rules = findOrCreateEntries(TransactionExitPointType.CACHE.name(), typeRules);
                    rules.add(toCacheRule(bdc));
                    if (!flag) {
                        break matched;
                    }
                }
                if (TransactionExitPointType.DB.name().equals(bdc.getExitPointType())) {
                    Set<RuleEntry> rules = findOrCreateEntries(TransactionExitPointType.DB.name(), typeRules);
                    rules.add(toDbRule(bdc));
                    if (!flag) {
                        break matched;
                    }
                }
                if (TransactionExitPointType.HTTP.name().equals(bdc.getExitPointType())) {
                    Set<RuleEntry> rules = findOrCreateEntries(TransactionExitPointType.HTTP.name(), typeRules);
                    rules.add(toHttpRule(bdc));
                    if (!flag) {
                        break matched;
                    }
                }
                if (TransactionExitPointType.WEB_SERVICE.name().equals(bdc.getExitPointType())) {
                    Set<RuleEntry> rules = findOrCreateEntries(TransactionExitPointType.WEB_SERVICE.name(), typeRules);
                    rules.add(toWebServiceRule(bdc));
                    if (!flag) {
                        break matched;
                    }
                }
                if (TransactionExitPointType.RABBITMQ.name().equals(bdc.getExitPointType())) {
                    Set<RuleEntry> rules = findOrCreateEntries(TransactionExitPointType.RABBITMQ.name(), typeRules);
                    rules.add(toRabbitmqRule(bdc));
                    if (!flag) {
                        break matched;
                    }
                }
                // CUSTOM configurations are split by sub-type, and the sub-type table entry itself
                // becomes the map key, so module and MongoDB rules end up in separate lists rather
                // than under CUSTOM. A CUSTOM configuration whose sub-type matches neither entry
                // falls through to the warning.
                if (TransactionExitPointType.CUSTOM.name().equals(bdc.getExitPointType())
                        && strings[12].equals(bdc.getExitPointSubType())) {
                    Set<RuleEntry> rules = findOrCreateEntries(strings[12], typeRules);
                    rules.add(toModuleRule(bdc));
                    if (!flag) {
                        break matched;
                    }
                }
                if (TransactionExitPointType.CUSTOM.name().equals(bdc.getExitPointType())
                        && strings[13].equals(bdc.getExitPointSubType())) {
                    Set<RuleEntry> rules = findOrCreateEntries(strings[13], typeRules);
                    rules.add(toMongodbRule(bdc));
                    if (!flag) {
                        break matched;
                    }
                }
                // Reached only when no branch broke out of the block; the unrecognised exit-point
                // type is appended to the message.
                LOG.warn(strings[14] + bdc.getExitPointType());
            }
            // With the flag set, only the first configuration in the collection is processed.
            if (flag) {
                break;
            }
        }
        // Sized from the number of type buckets; each bucket becomes one list whose initial
        // capacity equals its set size.
        Map<String, List<BackendCfg.BackendRule>> associations = new HashMap<String, List<BackendCfg.BackendRule>>(typeRules.size());
        for (Map.Entry<String, TreeSet<RuleEntry>> e : typeRules.entrySet()) {
            List<BackendCfg.BackendRule> rules = new ArrayList<BackendCfg.BackendRule>(e.getValue().size());
            // TreeSet iteration follows EntryOrdering, so the list order handed on is the
            // comparator's order, not the order the controller sent.
            for (RuleEntry re : e.getValue()) {
                rules.add(re.getRule());
                if (flag) {
                    break;
                }
            }
            associations.put(e.getKey(), rules);
            if (flag) {
                break;
            }
        }
        // The finished per-type lists go to the proxy agent singleton, and the protobuf it
        // produces is returned.
        return ProxyAgentBase.getInstance().buildBackendConfig(associations);
    }

    /**
     * Creates the sorted set for a type the first time that type is seen and stores it in the map,
     * so later calls for the same key add to the same set.
     */
    private static TreeSet<RuleEntry> findOrCreateEntries(String type, Map<String, TreeSet<RuleEntry>> rules) {
        TreeSet<RuleEntry> result = rules.get(type);
        if (result == null) {
            result = new TreeSet<RuleEntry>(EntryOrdering.instance());
            rules.put(type, result);
        }
        return result;
    }

    /**
     * All seven to*Rule converters follow this shape: a header from newRuleBuilder, a match rule
     * only when the configuration has at least one discovery condition, and a naming rule built
     * unconditionally from the identity options. The returned RuleEntry pairs the configuration id
     * with the built rule so buildConfig can sort it.
     */
    private static RuleEntry toCacheRule(BackendDiscoveryConfig backendConfig) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(backendConfig);
        BackendCfg.BackendMatchRule.Builder cacheMatchRuleBuilder;
        // A null or empty condition array leaves the match rule unset on the BackendRule instead
        // of setting an empty one.
        if ((backendConfig.getDiscoveryConditions() != null) && (backendConfig.getDiscoveryConditions().length > 0)) {
            cacheMatchRuleBuilder = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Cache.Builder cacheRuleBuilder = BackendCfg.BackendMatchRule.Cache.newBuilder();
            applyCacheConditions(backendConfig.getDiscoveryConditions(), cacheRuleBuilder);
            cacheMatchRuleBuilder.setCacheMatchRule(cacheRuleBuilder);
            rule.setMatchRule(cacheMatchRuleBuilder);
        }
        // Set even when no identity option is enabled; the cache naming rule is then present but
        // has no fields filled.
        BackendCfg.BackendNamingRule.Builder cacheNamingRuleBuilder = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Cache.Builder cacheRuleBuilder = BackendCfg.BackendNamingRule.Cache.newBuilder();
        applyCacheOptions(backendConfig.getIdentityOptions(), cacheRuleBuilder);
        cacheNamingRuleBuilder.setCacheNamingRule(cacheRuleBuilder);
        rule.setNamingRule(cacheNamingRuleBuilder);

        // rule.build() produces the final message here; none of the builders above is used again.
        return new RuleEntry(backendConfig.getId(), rule.build());
    }

    /**
     * Same shape as the cache converter, using the DB match and naming builders, which accept
     * host, port, URL, database, vendor and version.
     */
    private static RuleEntry toDbRule(BackendDiscoveryConfig backendConfig) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(backendConfig);
        BackendCfg.BackendMatchRule.Builder dbMatchRuleBuilder;
        if ((backendConfig.getDiscoveryConditions() != null) && (backendConfig.getDiscoveryConditions().length > 0)) {
            dbMatchRuleBuilder = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.DB.Builder dbRuleBuilder = BackendCfg.BackendMatchRule.DB.newBuilder();
            applyDbConditions(backendConfig.getDiscoveryConditions(), dbRuleBuilder);
            dbMatchRuleBuilder.setDbMatchRule(dbRuleBuilder);
            rule.setMatchRule(dbMatchRuleBuilder);
        }
        BackendCfg.BackendNamingRule.Builder dbNamingRuleBuilder = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.DB.Builder dbRuleBuilder = BackendCfg.BackendNamingRule.DB.newBuilder();
        applyDbOptions(backendConfig.getIdentityOptions(), dbRuleBuilder);
        dbNamingRuleBuilder.setDbNamingRule(dbRuleBuilder);
        rule.setNamingRule(dbNamingRuleBuilder);

        return new RuleEntry(backendConfig.getId(), rule.build());
    }

    /**
     * Same shape as the cache converter, using the HTTP builders, which accept host, port, query
     * string and URL.
     */
    private static RuleEntry toHttpRule(BackendDiscoveryConfig backendConfig) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(backendConfig);
        BackendCfg.BackendMatchRule.Builder httpMatchRuleBuilder;
        if ((backendConfig.getDiscoveryConditions() != null) && (backendConfig.getDiscoveryConditions().length > 0)) {
            httpMatchRuleBuilder = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.HTTP.Builder httpRuleBuilder = BackendCfg.BackendMatchRule.HTTP.newBuilder();
            applyHttpConditions(backendConfig.getDiscoveryConditions(), httpRuleBuilder);
            httpMatchRuleBuilder.setHttpMatchRule(httpRuleBuilder);
            rule.setMatchRule(httpMatchRuleBuilder);
        }
        BackendCfg.BackendNamingRule.Builder httpNamingRuleBuilder = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.HTTP.Builder httpRuleBuilder = BackendCfg.BackendNamingRule.HTTP.newBuilder();
        applyHttpOptions(backendConfig.getIdentityOptions(), httpRuleBuilder);
        httpNamingRuleBuilder.setHttpNamingRule(httpRuleBuilder);
        rule.setNamingRule(httpNamingRuleBuilder);

        return new RuleEntry(backendConfig.getId(), rule.build());
    }

    /**
     * Same shape as the cache converter, using the RabbitMQ builders, which accept host, port,
     * routing key and exchange.
     */
    private static RuleEntry toRabbitmqRule(BackendDiscoveryConfig backendConfig) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(backendConfig);
        BackendCfg.BackendMatchRule.Builder rabbitmqMatchRuleBuilder;
        if ((backendConfig.getDiscoveryConditions() != null) && (backendConfig.getDiscoveryConditions().length > 0)) {
            rabbitmqMatchRuleBuilder = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Rabbitmq.Builder rabbitmqRuleBuilder = BackendCfg.BackendMatchRule.Rabbitmq.newBuilder();
            applyRabbitmqConditions(backendConfig.getDiscoveryConditions(), rabbitmqRuleBuilder);
            rabbitmqMatchRuleBuilder.setRabbitMQMatchRule(rabbitmqRuleBuilder);
            rule.setMatchRule(rabbitmqMatchRuleBuilder);
        }
        BackendCfg.BackendNamingRule.Builder rabbitmqNamingRuleBuilder = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Rabbitmq.Builder rabbitmqRuleBuilder = BackendCfg.BackendNamingRule.Rabbitmq.newBuilder();
        applyRabbitmqOptions(backendConfig.getIdentityOptions(), rabbitmqRuleBuilder);
        rabbitmqNamingRuleBuilder.setRabbitMQNamingRule(rabbitmqRuleBuilder);
        rule.setNamingRule(rabbitmqNamingRuleBuilder);

        return new RuleEntry(backendConfig.getId(), rule.build());
    }

    /**
     * Serves the first custom sub-type; the module builders accept only name and version.
     */
    private static RuleEntry toModuleRule(BackendDiscoveryConfig backendConfig) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(backendConfig);
        BackendCfg.BackendMatchRule.Builder moduleMatchRuleBuilder;
        if ((backendConfig.getDiscoveryConditions() != null) && (backendConfig.getDiscoveryConditions().length > 0)) {
            moduleMatchRuleBuilder = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Module.Builder moduleRuleBuilder = BackendCfg.BackendMatchRule.Module.newBuilder();
            applyModuleConditions(backendConfig.getDiscoveryConditions(), moduleRuleBuilder);
            moduleMatchRuleBuilder.setModuleMatchRule(moduleRuleBuilder);
            rule.setMatchRule(moduleMatchRuleBuilder);
        }
        BackendCfg.BackendNamingRule.Builder moduleNamingRuleBuilder = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Module.Builder moduleRuleBuilder = BackendCfg.BackendNamingRule.Module.newBuilder();
        applyModuleOptions(backendConfig.getIdentityOptions(), moduleRuleBuilder);
        moduleNamingRuleBuilder.setModuleNamingRule(moduleRuleBuilder);
        rule.setNamingRule(moduleNamingRuleBuilder);

        return new RuleEntry(backendConfig.getId(), rule.build());
    }

    /**
     * Serves the second custom sub-type; the MongoDB builders accept host, port and database.
     */
    private static RuleEntry toMongodbRule(BackendDiscoveryConfig backendConfig) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(backendConfig);
        BackendCfg.BackendMatchRule.Builder mongoMatchRuleBuilder;
        if ((backendConfig.getDiscoveryConditions() != null) && (backendConfig.getDiscoveryConditions().length > 0)) {
            mongoMatchRuleBuilder = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Mongodb.Builder mongoRuleBuilder = BackendCfg.BackendMatchRule.Mongodb.newBuilder();
            applyMongodbConditions(backendConfig.getDiscoveryConditions(), mongoRuleBuilder);
            mongoMatchRuleBuilder.setMongodbMatchRule(mongoRuleBuilder);
            rule.setMatchRule(mongoMatchRuleBuilder);
        }
        BackendCfg.BackendNamingRule.Builder mongoNamingRuleBuilder = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Mongodb.Builder mongoRuleBuilder = BackendCfg.BackendNamingRule.Mongodb.newBuilder();
        applyMongodbOptions(backendConfig.getIdentityOptions(), mongoRuleBuilder);
        mongoNamingRuleBuilder.setMongodbNamingRule(mongoRuleBuilder);
        rule.setNamingRule(mongoNamingRuleBuilder);

        return new RuleEntry(backendConfig.getId(), rule.build());
    }

    /**
     * Same shape as the cache converter, using the web-service builders, which accept service
     * name, URL, operation, SOAP action and vendor.
     */
    private static RuleEntry toWebServiceRule(BackendDiscoveryConfig backendConfig) {
        BackendCfg.BackendRule.Builder rule = newRuleBuilder(backendConfig);
        BackendCfg.BackendMatchRule.Builder webServiceMatchRuleBuilder;
        if ((backendConfig.getDiscoveryConditions() != null) && (backendConfig.getDiscoveryConditions().length > 0)) {
            webServiceMatchRuleBuilder = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.WebService.Builder webServiceRuleBuilder = BackendCfg.BackendMatchRule.WebService.newBuilder();
            applyWebServiceConditions(backendConfig.getDiscoveryConditions(), webServiceRuleBuilder);
            webServiceMatchRuleBuilder.setWebServiceMatchRule(webServiceRuleBuilder);
            rule.setMatchRule(webServiceMatchRuleBuilder);
        }
        BackendCfg.BackendNamingRule.Builder webServiceNamingRuleBuilder = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.WebService.Builder webServiceRuleBuilder = BackendCfg.BackendNamingRule.WebService.newBuilder();
        applyWebServiceOptions(backendConfig.getIdentityOptions(), webServiceRuleBuilder);
        webServiceNamingRuleBuilder.setWebServiceNamingRule(webServiceRuleBuilder);
        rule.setNamingRule(webServiceNamingRuleBuilder);

        return new RuleEntry(backendConfig.getId(), rule.build());
    }

    /**
     * Copies each discovery condition into the web-service match rule, choosing the field from the
     * condition's identity name. Conditions are applied in array order, so when two conditions
     * name the same field the later one replaces the earlier value. Unknown names are logged and
     * skipped, and a null identity name would throw at hashCode.
     */
    private static void applyWebServiceConditions(BackendDiscoveryCondition[] conditions,
                                                  BackendCfg.BackendMatchRule.WebService.Builder webServiceMatchRuleBuilder) {
        Common.StringMatchCondition smc = null;
        boolean flag = AgentFlags.flag;
        BackendDiscoveryCondition[] arr = conditions;
        int len = arr.length;
        // The array is never null here, because toWebServiceRule checks for null and empty before
        // calling.
        for (int i = 0; i < len; i++) {
            BackendDiscoveryCondition condition = arr[i];
            // The match is converted before the name is checked, so conversion runs even for
            // conditions that end up logged as unknown.
            smc = toStringMatchCondition(condition.getMatch());
            String identityName = condition.getIdentityName();
            int target = -1;
            // The hash code narrows the candidates and equals confirms the match, because
            // different strings can share a hash. target stays -1 when either test fails, which
            // sends control to the default branch.
            switch (identityName.hashCode()) {
                case -646160747:
                    if (identityName.equals(strings[33])) {
                        target = 0;
                    }
                    break;
                case 84303:
                    if (identityName.equals(strings[8])) {
                        target = 1;
                    }
                    break;
                case -628296377:
                    if (identityName.equals(strings[36])) {
                        target = 2;
                    }
                    break;
                case -473201557:
                    if (identityName.equals(strings[35])) {
                        target = 3;
                    }
                    break;
                case -1736208024:
                    if (identityName.equals(strings[7])) {
                        target = 4;
                    }
                    break;
            }
            // cases fall through while the flag is set
            switch (target) {
                // With the flag clear, each case sets exactly one field and leaves the switch, and
                // the default branch runs only for target -1.
                case 0:
                    webServiceMatchRuleBuilder.setServiceName(smc);
                    if (!flag) {
                        break;
                    }
                case 1:
                    webServiceMatchRuleBuilder.setUrl(smc);
                    if (!flag) {
                        break;
                    }
                case 2:
                    webServiceMatchRuleBuilder.setOperation(smc);
                    if (!flag) {
                        break;
                    }
                case 3:
                    webServiceMatchRuleBuilder.setSoapAction(smc);
                    if (!flag) {
                        break;
                    }
                case 4:
                    webServiceMatchRuleBuilder.setVendor(smc);
                    if (!flag) {
                        break;
                    }
                default:
                    // This log prefix index is shared with applyWebServiceOptions, so both paths
                    // report unknown names the same way.
                    LOG.error(strings[34] + condition.getIdentityName());
            }
            // With the flag set, the loop stops after the first condition.
            if (flag) {
                break;
            }
        }
    }

    /**
     * Maps discovery conditions onto the HTTP match rule the same way applyWebServiceConditions
     * does: four recognised identity names, later duplicates overwriting earlier ones, and unknown
     * names logged with the prefix shared with applyHttpOptions.
     */
    private static void applyHttpConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.HTTP.Builder httpMatchRuleBuilder) {
        Common.StringMatchCondition smc = null;
        boolean flag = AgentFlags.flag;
        BackendDiscoveryCondition[] arr = conditions;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendDiscoveryCondition condition = arr[i];
            smc = toStringMatchCondition(condition.getMatch());
            String identityName = condition.getIdentityName();
            int target = -1;
            switch (identityName.hashCode()) {
                // The host and port entries here are the same table positions that the DB,
                // RabbitMQ and MongoDB mappers use, so changing one of those entries changes
                // recognition in all of them.
                case 2255304:
                    if (identityName.equals(strings[2])) {
                        target = 0;
                    }
                    break;
                case 2493601:
                    if (identityName.equals(strings[3])) {
                        target = 1;
                    }
                    break;
                case 765329065:
                    if (identityName.equals(strings[11])) {
                        target = 2;
                    }
                    break;
                // This URL entry is also the one the DB and web-service mappers use for their URL
                // fields.
                case 84303:
                    if (identityName.equals(strings[8])) {
                        target = 3;
                    }
                    break;
            }
            // cases fall through while the flag is set
            switch (target) {
                case 0:
                    httpMatchRuleBuilder.setHost(smc);
                    if (!flag) {
                        break;
                    }
                case 1:
                    httpMatchRuleBuilder.setPort(smc);
                    if (!flag) {
                        break;
                    }
                case 2:
                    httpMatchRuleBuilder.setQueryString(smc);
                    if (!flag) {
                        break;
                    }
                case 3:
                    httpMatchRuleBuilder.setUrl(smc);
                    if (!flag) {
                        break;
                    }
                default:
                    LOG.error(strings[10] + condition.getIdentityName());
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * RabbitMQ variant: host and port share table entries with the other mappers, while routing
     * key and exchange are recognised only here and in applyRabbitmqOptions.
     */
    private static void applyRabbitmqConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.Rabbitmq.Builder rabbitmqMatchRuleBuilder) {
        Common.StringMatchCondition smc = null;
        boolean flag = AgentFlags.flag;
        BackendDiscoveryCondition[] arr = conditions;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendDiscoveryCondition condition = arr[i];
            smc = toStringMatchCondition(condition.getMatch());
            String identityName = condition.getIdentityName();
            int target = -1;
            switch (identityName.hashCode()) {
                case 2255304:
                    if (identityName.equals(strings[2])) {
                        target = 0;
                    }
                    break;
                case 2493601:
                    if (identityName.equals(strings[3])) {
                        target = 1;
                    }
                    break;
                case -431560763:
                    if (identityName.equals(strings[4])) {
                        target = 2;
                    }
                    break;
                case 2054419011:
                    if (identityName.equals(strings[0])) {
                        target = 3;
                    }
                    break;
            }
            // cases fall through while the flag is set
            switch (target) {
                case 0:
                    rabbitmqMatchRuleBuilder.setHost(smc);
                    if (!flag) {
                        break;
                    }
                case 1:
                    rabbitmqMatchRuleBuilder.setPort(smc);
                    if (!flag) {
                        break;
                    }
                case 2:
                    rabbitmqMatchRuleBuilder.setRoutingKey(smc);
                    if (!flag) {
                        break;
                    }
                case 3:
                    rabbitmqMatchRuleBuilder.setExchange(smc);
                    if (!flag) {
                        break;
                    }
                default:
                    LOG.error(strings[1] + condition.getIdentityName());
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Module variant with only two recognised names; its version entry is the same one the DB
     * mapper uses for its version field.
     */
    private static void applyModuleConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.Module.Builder moduleMatchRuleBuilder) {
        Common.StringMatchCondition smc = null;
        boolean flag = AgentFlags.flag;
        BackendDiscoveryCondition[] arr = conditions;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendDiscoveryCondition condition = arr[i];
            smc = toStringMatchCondition(condition.getMatch());
            String identityName = condition.getIdentityName();
            int target = -1;
            switch (identityName.hashCode()) {
                case -619008727:
                    if (identityName.equals(strings[39])) {
                        target = 0;
                    }
                    break;
                case 2016261304:
                    if (identityName.equals(strings[9])) {
                        target = 1;
                    }
                    break;
            }
            // cases fall through while the flag is set
            switch (target) {
                case 0:
                    moduleMatchRuleBuilder.setName(smc);
                    if (!flag) {
                        break;
                    }
                case 1:
                    moduleMatchRuleBuilder.setVersion(smc);
                    if (!flag) {
                        break;
                    }
                default:
                    LOG.error(strings[38] + condition.getIdentityName());
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * MongoDB variant with three recognised names; its database entry is shared with the DB
     * mapper.
     */
    private static void applyMongodbConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.Mongodb.Builder mongoMatchRuleBuilder) {
        Common.StringMatchCondition smc = null;
        boolean flag = AgentFlags.flag;
        BackendDiscoveryCondition[] arr = conditions;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendDiscoveryCondition condition = arr[i];
            smc = toStringMatchCondition(condition.getMatch());
            String identityName = condition.getIdentityName();
            int target = -1;
            switch (identityName.hashCode()) {
                case 2255304:
                    if (identityName.equals(strings[2])) {
                        target = 0;
                    }
                    break;
                case 2493601:
                    if (identityName.equals(strings[3])) {
                        target = 1;
                    }
                    break;
                case 1854109083:
                    if (identityName.equals(strings[6])) {
                        target = 2;
                    }
                    break;
            }
            // cases fall through while the flag is set
            switch (target) {
                case 0:
                    mongoMatchRuleBuilder.setHost(smc);
                    if (!flag) {
                        break;
                    }
                case 1:
                    mongoMatchRuleBuilder.setPort(smc);
                    if (!flag) {
                        break;
                    }
                case 2:
                    mongoMatchRuleBuilder.setDatabase(smc);
                    if (!flag) {
                        break;
                    }
                default:
                    LOG.error(strings[37] + condition.getIdentityName());
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Cache variant that recognises only vendor and server pool; the vendor entry is shared with
     * the DB and web-service mappers.
     */
    private static void applyCacheConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.Cache.Builder cacheMatchRuleBuilder) {
        Common.StringMatchCondition smc = null;
        boolean flag = AgentFlags.flag;
        BackendDiscoveryCondition[] arr = conditions;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendDiscoveryCondition condition = arr[i];
            smc = toStringMatchCondition(condition.getMatch());
            String identityName = condition.getIdentityName();
            int target = -1;
            switch (identityName.hashCode()) {
                case -1736208024:
                    if (identityName.equals(strings[7])) {
                        target = 0;
                    }
                    break;
                case 850036441:
                    if (identityName.equals(strings[32])) {
                        target = 1;
                    }
                    break;
            }
            // cases fall through while the flag is set
            switch (target) {
                case 0:
                    cacheMatchRuleBuilder.setVendor(smc);
                    if (!flag) {
                        break;
                    }
                case 1:
                    cacheMatchRuleBuilder.setServerPool(smc);
                    if (!flag) {
                        break;
                    }
                default:
                    LOG.error(strings[31] + condition.getIdentityName());
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * DB variant, the widest, with six recognised identity names. The order of the second switch
     * mirrors the first, so target n reaches the setter paired with the nth name test.
     */
    private static void applyDbConditions(BackendDiscoveryCondition[] conditions, BackendCfg.BackendMatchRule.DB.Builder dbMatchRuleBuilder) {
        Common.StringMatchCondition smc = null;
        boolean flag = AgentFlags.flag;
        BackendDiscoveryCondition[] arr = conditions;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendDiscoveryCondition condition = arr[i];
            smc = toStringMatchCondition(condition.getMatch());
            String identityName = condition.getIdentityName();
            int target = -1;
            switch (identityName.hashCode()) {
                case 2255304:
                    if (identityName.equals(strings[2])) {
                        target = 0;
                    }
                    break;
                case 2493601:
                    if (identityName.equals(strings[3])) {
                        target = 1;
                    }
                    break;
                case 84303:
                    if (identityName.equals(strings[8])) {
                        target = 2;
                    }
                    break;
                case 1854109083:
                    if (identityName.equals(strings[6])) {
                        target = 3;
                    }
                    break;
                case -1736208024:
                    if (identityName.equals(strings[7])) {
                        target = 4;
                    }
                    break;
                case 2016261304:
                    if (identityName.equals(strings[9])) {
                        target = 5;
                    }
                    break;
            }
            // cases fall through while the flag is set
            switch (target) {
                case 0:
                    dbMatchRuleBuilder.setHost(smc);
                    if (!flag) {
                        break;
                    }
                case 1:
                    dbMatchRuleBuilder.setPort(smc);
                    if (!flag) {
                        break;
                    }
                case 2:
                    dbMatchRuleBuilder.setUrl(smc);
                    if (!flag) {
                        break;
                    }
                case 3:
                    dbMatchRuleBuilder.setDatabase(smc);
                    if (!flag) {
                        break;
                    }
                case 4:
                    dbMatchRuleBuilder.setVendor(smc);
                    if (!flag) {
                        break;
                    }
                case 5:
                    dbMatchRuleBuilder.setVersion(smc);
                    if (!flag) {
                        break;
                    }
                default:
                    LOG.error(strings[5] + condition.getIdentityName());
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Builds the HTTP naming rule from identity options. Each enabled option's naming options and
     * actions become an expression tree, which is stored in the field picked by the option's name.
     * Unknown names are logged only after their expression has been built. A null options array
     * would throw at the length read, so the caller has to supply an array, possibly empty.
     */
    private static void applyHttpOptions(BackendIdentityOption[] options, BackendCfg.BackendNamingRule.HTTP.Builder httpRuleBuilder) {
        Instrumentation.ExpressionNode exNode = null;
        boolean flag = AgentFlags.flag;
        BackendIdentityOption[] arr = options;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendIdentityOption option = arr[i];
            // Disabled options are skipped before any expression is built, so they never reach the
            // setters or the error log, unless the flag is set.
            if ((option.isEnabled()) || (flag)) {
                // The identifying property passed down is the upper-cased option name, using the
                // default-locale toUpperCase. Field selection below still compares the original,
                // case-preserving name against the table.
                exNode = buildNamingExpression(option, option.getName().toUpperCase());
                String name = option.getName();
                int target = -1;
                switch (name.hashCode()) {
                    case 2255304:
                        if (name.equals(strings[2])) {
                            target = 0;
                        }
                        break;
                    case 2493601:
                        if (name.equals(strings[3])) {
                            target = 1;
                        }
                        break;
                    case 765329065:
                        if (name.equals(strings[11])) {
                            target = 2;
                        }
                        break;
                    case 84303:
                        if (name.equals(strings[8])) {
                            target = 3;
                        }
                        break;
                }
                // cases fall through while the flag is set
                switch (target) {
                    case 0:
                        httpRuleBuilder.setHost(exNode);
                        if (!flag) {
                            break;
                        }
                    case 1:
                        httpRuleBuilder.setPort(exNode);
                        if (!flag) {
                            break;
                        }
                    case 2:
                        httpRuleBuilder.setQueryString(exNode);
                        if (!flag) {
                            break;
                        }
                    case 3:
                        httpRuleBuilder.setUrl(exNode);
                        if (!flag) {
                            break;
                        }
                    default:
                        LOG.error(strings[10] + option.getName());
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * RabbitMQ naming follows the flow of applyHttpOptions, with routing key and exchange in place
     * of query string and URL.
     */
    private static void applyRabbitmqOptions(BackendIdentityOption[] options, BackendCfg.BackendNamingRule.Rabbitmq.Builder rabbitmqRuleBuilder) {
        Instrumentation.ExpressionNode exNode = null;
        boolean flag = AgentFlags.flag;
        BackendIdentityOption[] arr = options;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendIdentityOption option = arr[i];
            if ((option.isEnabled()) || (flag)) {
                exNode = buildNamingExpression(option, option.getName().toUpperCase());
                String name = option.getName();
                int target = -1;
                switch (name.hashCode()) {
                    case 2255304:
                        if (name.equals(strings[2])) {
                            target = 0;
                        }
                        break;
                    case 2493601:
                        if (name.equals(strings[3])) {
                            target = 1;
                        }
                        break;
                    case -431560763:
                        if (name.equals(strings[4])) {
                            target = 2;
                        }
                        break;
                    case 2054419011:
                        if (name.equals(strings[0])) {
                            target = 3;
                        }
                        break;
                }
                // cases fall through while the flag is set
                switch (target) {
                    case 0:
                        rabbitmqRuleBuilder.setHost(exNode);
                        if (!flag) {
                            break;
                        }
                    case 1:
                        rabbitmqRuleBuilder.setPort(exNode);
                        if (!flag) {
                            break;
                        }
                    case 2:
                        rabbitmqRuleBuilder.setRoutingKey(exNode);
                        if (!flag) {
                            break;
                        }
                    case 3:
                        rabbitmqRuleBuilder.setExchange(exNode);
                        if (!flag) {
                            break;
                        }
                    default:
                        LOG.error(strings[1] + option.getName());
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Module naming stores only name and version options; any other enabled option is logged.
     */
    private static void applyModuleOptions(BackendIdentityOption[] options, BackendCfg.BackendNamingRule.Module.Builder moduleRuleBuilder) {
        Instrumentation.ExpressionNode exNode = null;
        boolean flag = AgentFlags.flag;
        BackendIdentityOption[] arr = options;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendIdentityOption option = arr[i];
            if ((option.isEnabled()) || (flag)) {
                exNode = buildNamingExpression(option, option.getName().toUpperCase());
                String name = option.getName();
                int target = -1;
                switch (name.hashCode()) {
                    case -619008727:
                        if (name.equals(strings[39])) {
                            target = 0;
                        }
                        break;
                    case 2016261304:
                        if (name.equals(strings[9])) {
                            target = 1;
                        }
                        break;
                }
                // cases fall through while the flag is set
                switch (target) {
                    case 0:
                        moduleRuleBuilder.setName(exNode);
                        if (!flag) {
                            break;
                        }
                    case 1:
                        moduleRuleBuilder.setVersion(exNode);
                        if (!flag) {
                            break;
                        }
                    default:
                        LOG.error(strings[38] + option.getName());
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * MongoDB naming stores host, port and database options; anything else is logged.
     */
    private static void applyMongodbOptions(BackendIdentityOption[] options, BackendCfg.BackendNamingRule.Mongodb.Builder mongoRuleBuilder) {
        Instrumentation.ExpressionNode exNode = null;
        boolean flag = AgentFlags.flag;
        BackendIdentityOption[] arr = options;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendIdentityOption option = arr[i];
            if ((option.isEnabled()) || (flag)) {
                exNode = buildNamingExpression(option, option.getName().toUpperCase());
                String name = option.getName();
                int target = -1;
                switch (name.hashCode()) {
                    case 2255304:
                        if (name.equals(strings[2])) {
                            target = 0;
                        }
                        break;
                    case 2493601:
                        if (name.equals(strings[3])) {
                            target = 1;
                        }
                        break;
                    case 1854109083:
                        if (name.equals(strings[6])) {
                            target = 2;
                        }
                        break;
                }
                // cases fall through while the flag is set
                switch (target) {
                    case 0:
                        mongoRuleBuilder.setHost(exNode);
                        if (!flag) {
                            break;
                        }
                    case 1:
                        mongoRuleBuilder.setPort(exNode);
                        if (!flag) {
                            break;
                        }
                    case 2:
                        mongoRuleBuilder.setDatabase(exNode);
                        if (!flag) {
                            break;
                        }
                    default:
                        LOG.error(strings[37] + option.getName());
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Web-service naming with five recognised option names. It mirrors applyWebServiceConditions
     * but stores expression nodes instead of string-match conditions.
     */
    private static void applyWebServiceOptions(BackendIdentityOption[] options, BackendCfg.BackendNamingRule.WebService.Builder webServiceRuleBuilder) {
        Instrumentation.ExpressionNode exNode = null;
        boolean flag = AgentFlags.flag;
        BackendIdentityOption[] arr = options;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendIdentityOption option = arr[i];
            if ((option.isEnabled()) || (flag)) {
                exNode = buildNamingExpression(option, option.getName().toUpperCase());
                String name = option.getName();
                int target = -1;
                switch (name.hashCode()) {
                    case -646160747:
                        if (name.equals(strings[33])) {
                            target = 0;
                        }
                        break;
                    case 84303:
                        if (name.equals(strings[8])) {
                            target = 1;
                        }
                        break;
                    case -628296377:
                        if (name.equals(strings[36])) {
                            target = 2;
                        }
                        break;
                    case -473201557:
                        if (name.equals(strings[35])) {
                            target = 3;
                        }
                        break;
                    case -1736208024:
                        if (name.equals(strings[7])) {
                            target = 4;
                        }
                        break;
                }
                // cases fall through while the flag is set
                switch (target) {
                    case 0:
                        webServiceRuleBuilder.setServiceName(exNode);
                        if (!flag) {
                            break;
                        }
                    case 1:
                        webServiceRuleBuilder.setUrl(exNode);
                        if (!flag) {
                            break;
                        }
                    case 2:
                        webServiceRuleBuilder.setOperation(exNode);
                        if (!flag) {
                            break;
                        }
                    case 3:
                        webServiceRuleBuilder.setSoapAction(exNode);
                        if (!flag) {
                            break;
                        }
                    case 4:
                        webServiceRuleBuilder.setVendor(exNode);
                        if (!flag) {
                            break;
                        }
                    default:
                        LOG.error(strings[34] + option.getName());
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Cache naming, where vendor and server pool are the only stored options.
     */
    private static void applyCacheOptions(BackendIdentityOption[] options, BackendCfg.BackendNamingRule.Cache.Builder cacheRuleBuilder) {
        Instrumentation.ExpressionNode exNode = null;
        boolean flag = AgentFlags.flag;
        BackendIdentityOption[] arr = options;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendIdentityOption option = arr[i];
            if ((option.isEnabled()) || (flag)) {
                exNode = buildNamingExpression(option, option.getName().toUpperCase());
                String name = option.getName();
                int target = -1;
                switch (name.hashCode()) {
                    case -1736208024:
                        if (name.equals(strings[7])) {
                            target = 0;
                        }
                        break;
                    case 850036441:
                        if (name.equals(strings[32])) {
                            target = 1;
                        }
                        break;
                }
                // cases fall through while the flag is set
                switch (target) {
                    case 0:
                        cacheRuleBuilder.setVendor(exNode);
                        if (!flag) {
                            break;
                        }
                    case 1:
                        cacheRuleBuilder.setServerPool(exNode);
                        if (!flag) {
                            break;
                        }
                    default:
                        LOG.error(strings[31] + option.getName());
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * DB naming with six recognised option names, in the same order as applyDbConditions.
     */
    private static void applyDbOptions(BackendIdentityOption[] options, BackendCfg.BackendNamingRule.DB.Builder dbRuleBuilder) {
        Instrumentation.ExpressionNode exNode = null;
        boolean flag = AgentFlags.flag;
        BackendIdentityOption[] arr = options;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            BackendIdentityOption option = arr[i];
            if ((option.isEnabled()) || (flag)) {
                exNode = buildNamingExpression(option, option.getName().toUpperCase());
                String name = option.getName();
                int target = -1;
                switch (name.hashCode()) {
                    case 2255304:
                        if (name.equals(strings[2])) {
                            target = 0;
                        }
                        break;
                    case 2493601:
                        if (name.equals(strings[3])) {
                            target = 1;
                        }
                        break;
                    case 84303:
                        if (name.equals(strings[8])) {
                            target = 2;
                        }
                        break;
                    case 1854109083:
                        if (name.equals(strings[6])) {
                            target = 3;
                        }
                        break;
                    case -1736208024:
                        if (name.equals(strings[7])) {
                            target = 4;
                        }
                        break;
                    case 2016261304:
                        if (name.equals(strings[9])) {
                            target = 5;
                        }
                        break;
                }
                // cases fall through while the flag is set
                switch (target) {
                    case 0:
                        dbRuleBuilder.setHost(exNode);
                        if (!flag) {
                            break;
                        }
                    case 1:
                        dbRuleBuilder.setPort(exNode);
                        if (!flag) {
                            break;
                        }
                    case 2:
                        dbRuleBuilder.setUrl(exNode);
                        if (!flag) {
                            break;
                        }
                    case 3:
                        dbRuleBuilder.setDatabase(exNode);
                        if (!flag) {
                            break;
                        }
                    case 4:
                        dbRuleBuilder.setVendor(exNode);
                        if (!flag) {
                            break;
                        }
                    case 5:
                        dbRuleBuilder.setVersion(exNode);
                        if (!flag) {
                            break;
                        }
                    default:
                        LOG.error(strings[5] + option.getName());
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Thin wrapper that sends every condition mapper's match conversion through
     * StringMatchConverter.
     */
    private static Common.StringMatchCondition toStringMatchCondition(StringMatch controllerMatch) {
        return StringMatchConverter.convert(controllerMatch);
    }

    /**
     * Returns a fresh builder for an ENTITY node whose collector reads the given identifying
     * property. A new builder per call gives each operator its own input, so nesting one node does
     * not alias another.
     */
    private static Instrumentation.ExpressionNode.Builder identifyingPropertyNode(String identifyingProperty) {
        Instrumentation.EntityCollector.Builder entity = Instrumentation.EntityCollector.newBuilder();
        entity.setType(Instrumentation.EntityCollector.Type.IDENTIFYING_PROPERTY).setPropertyName(identifyingProperty);
        Instrumentation.ExpressionNode.Builder rootNode = Instrumentation.ExpressionNode.newBuilder().setType(Instrumentation.ExpressionNode.Type.ENTITY);
        rootNode.setEntityValue(entity);
        return rootNode;
    }

    /**
     * Shorthand for a Segments builder of the given selection type; callers then fill in either
     * the selected indices or the segment count.
     */
    private static Instrumentation.Segments.Builder segmentsBuilder(Instrumentation.Segments.Type type) {
        return Instrumentation.Segments.newBuilder().setType(type);
    }

    /**
     * Turns one identity option into an expression tree. Naming options are scanned in order, and
     * each recognised option name must carry the same table value. Four kinds are handled: the
     * bare identifying property, a split, a regex capture and a caller chain. The bare kind
     * returns at once wherever it appears and discards anything built earlier. Otherwise each
     * recognised option replaces headNode, so the last one wins. With no recognised option, the
     * node comes from an empty builder.
     */
    private static Instrumentation.ExpressionNode buildNamingExpression(BackendIdentityOption namingInstructions, String identifyingProperty) {
        boolean flag = AgentFlags.flag;
        Instrumentation.ExpressionNode.Builder headNode = Instrumentation.ExpressionNode.newBuilder();
        for (NameValuePair option : namingInstructions.getNamingOptions())
        {
            // Short-circuits: naming actions are ignored and no merge node is added.
            if ((option.getName().equals(strings[23])) && (StringUtils.areEqual(option.getValue(), strings[22])))
            {
                return identifyingPropertyNode(identifyingProperty).build();
            }
            if ((option.getName().equals(strings[19])) && (StringUtils.areEqual(option.getValue(), strings[22])))
            {
                // Split branch: the SPLIT operator takes the identifying-property node as input,
                // and its delimiter and segment selection come from the naming actions.
                Instrumentation.ExpressionNode.Builder input = identifyingPropertyNode(identifyingProperty);
                Instrumentation.Operator.Split.Builder splitOp = Instrumentation.Operator.Split.newBuilder().setInput(input);
                for (NameValuePair action : namingInstructions.getNamingActions())
                {
                    // A delimiter action sets the split delimiter; a later delimiter action
                    // overwrites an earlier one.
                    if (action.getName().equals(strings[29])) {
                        splitOp.setDelimiter(action.getValue());
                        if (!flag) {
                            continue;
                        }
                    }
                    // A selected-segments action takes effect only when the action list also holds
                    // a segment-type action with the SELECTED value. The inner loop scans the
                    // whole action list for it, so the two actions may appear in either order.
                    if (action.getName().equals(strings[28]))
                    {
                        for (NameValuePair subOpt : namingInstructions.getNamingActions())
                        {
                            if ((subOpt.getName().equals(strings[25])) && (subOpt.getValue().equals(strings[16])))
                            {
                                // The indices come from this action's value, not from the value of
                                // the matching segment-type action.
                                List<Integer> selectedSegments = StringUtils.splitToIntegers(action.getValue(), "");
                                Instrumentation.Segments.Builder segmentSelector = segmentsBuilder(Instrumentation.Segments.Type.SELECTED);
                                segmentSelector.addAllSelectedSegments(selectedSegments);
                                splitOp.setSegments(segmentSelector);
                            }
                            if (flag) {
                                break;
                            }
                        }
                        if (!flag) {
                            continue;
                        }
                    }
                    // A segment-count action pairs with a segment-type action whose value selects
                    // FIRST or LAST. If both type actions are present, whichever comes later in
                    // the list sets the final selector, because setSegments replaces the previous
                    // one.
                    if (action.getName().equals(strings[20]))
                    {
                        // Parsed once before the inner scan, with 0 as the fallback argument to
                        // StringUtils.parseInt; the same count serves both FIRST and LAST.
                        int num = StringUtils.parseInt(action.getValue(), 0);
                        for (NameValuePair subOpt : namingInstructions.getNamingActions())
                        {
                            if ((subOpt.getName().equals(strings[25])) && (subOpt.getValue().equals(strings[18])))
                            {
                                Instrumentation.Segments.Builder segmentSelector = segmentsBuilder(Instrumentation.Segments.Type.FIRST);
                                segmentSelector.setNumSegments(num);
                                splitOp.setSegments(segmentSelector);
                                if (!flag) {
                                    continue;
                                }
                            }
                            // Same as the FIRST case but counting from the end of the split
                            // result.
                            if ((subOpt.getName().equals(strings[25])) && (subOpt.getValue().equals(strings[27])))
                            {
                                Instrumentation.Segments.Builder segmentSelector = segmentsBuilder(Instrumentation.Segments.Type.LAST);
                                segmentSelector.setNumSegments(num);
                                splitOp.setSegments(segmentSelector);
                            }
                            if (flag) {
                                break;
                            }
                        }
                    }
                    if (flag) {
                        break;
                    }
                }
                // Assigns a delimiter when no delimiter action was present.
                if (!splitOp.hasDelimiter()) {
                    splitOp.setDelimiter("");
                }
                // The SPLIT node replaces whatever headNode held before.
                headNode = Instrumentation.ExpressionNode.newBuilder().setType(Instrumentation.ExpressionNode.Type.SPLIT).setSplitOp(splitOp);

                // applyMergeAction returns a new builder, so headNode now holds
                // MERGE(SPLIT(PROPERTY)), and the SPLIT builder remains only as the merge input.
                headNode = applyMergeAction(namingInstructions, headNode);
                if (!flag) {
                    continue;
                }
            }
            if ((option.getName().equals(strings[26])) && (StringUtils.areEqual(option.getValue(), strings[22])))
            {
                // Regex branch: the REGEXCAPTURE operator reads the identifying property. A regex
                // action supplies the pattern and a groups action supplies the capture-group
                // indices.
                Instrumentation.ExpressionNode.Builder input = identifyingPropertyNode(identifyingProperty);
                Instrumentation.Operator.RegexCapture.Builder regexOp = Instrumentation.Operator.RegexCapture.newBuilder().setInput(input);
                for (NameValuePair action : namingInstructions.getNamingActions())
                {
                    // A later regex action overwrites the pattern set by an earlier one.
                    if (action.getName().equals(strings[21])) {
                        regexOp.setRegex(action.getValue());
                        if (!flag) {
                            continue;
                        }
                    }
                    if (action.getName().equals(strings[17]))
                    {
                        List<Integer> regexGroups = null;
                        try
                        {
                            // Parsed group indices are added only when the list is non-empty. A
                            // NumberFormatException from the parse is logged, and the operator
                            // keeps whatever groups it already had.
                            regexGroups = StringUtils.splitToIntegers(action.getValue(), "");

                            if (regexGroups.size() > 0) {
                                regexOp.addAllRegexGroups(regexGroups);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            LOG.error(strings[30] + regexGroups, e);
                        }
                    }
                    if (flag) {
                        break;
                    }
                }

                // As with split, the capture node is wrapped in a merge node, which yields
                // MERGE(REGEXCAPTURE(PROPERTY)).
                headNode = Instrumentation.ExpressionNode.newBuilder().setType(Instrumentation.ExpressionNode.Type.REGEXCAPTURE).setRegexCaptureOp(regexOp);

                headNode = applyMergeAction(namingInstructions, headNode);
                if (!flag) {
                    continue;
                }
            }
            // Caller branch: builds a chain of CALLER nodes with no merge wrapper.
            if ((option.getName().equals(strings[24])) && (StringUtils.areEqual(option.getValue(), strings[22])))
            {
                String methodString;
                for (NameValuePair action : namingInstructions.getNamingActions())
                {
                    if (action.getName().equals(strings[15]))
                    {
                        String[] methods;
                        methodString = action.getValue();
                        // The chain restarts from a fresh property node for each caller action, so
                        // when there are several such actions only the last chain survives.
                        headNode = identifyingPropertyNode(identifyingProperty);
                        methods = StringSplitter.split(methodString, callerSeparator);
                        // Each method wraps the previous head as its base. Methods m1 then m2
                        // produce CALLER(m2, base CALLER(m1, base PROPERTY)), so the last method
                        // in the value is the outermost node.
                        for (String method : methods)
                        {
                            Instrumentation.Operator.Caller.Builder caller = Instrumentation.Operator.Caller.newBuilder().setBase(headNode).setMethod(method);
                            headNode = Instrumentation.ExpressionNode.newBuilder().setType(Instrumentation.ExpressionNode.Type.CALLER).setCallerOp(caller);
                            if (flag) {
                                break;
                            }
                        }
                    }
                    if (flag) {
                        break;
                    }
                }
            }
            if (flag) {
                break;
            }
        }
        // Also reached when no naming option matched; the node then comes from an untouched
        // builder.
        return headNode.build();
    }

    /**
     * Wraps a node in a MERGE using the first merge-delimiter action with a non-empty value. Null
     * or empty values are skipped and the scan continues. Both return paths go through mergeNode,
     * so the result is always a MERGE node.
     */
    private static Instrumentation.ExpressionNode.Builder applyMergeAction(BackendIdentityOption namingInstructions, Instrumentation.ExpressionNode.Builder nodeToMerge)
    {
        boolean flag = AgentFlags.flag;

        for (NameValuePair action : namingInstructions.getNamingActions())
        {
            if (action.getName().equals(strings[40]))
            {
                String delimiter = action.getValue();
                if ((delimiter != null) && (delimiter.length() > 0)) {
                    return mergeNode(delimiter, nodeToMerge);
                }
            }
            if (flag) {
                break;
            }
        }

        // Fallback when no merge-delimiter action supplied a usable value.
        return mergeNode("", nodeToMerge);
    }

    /**
     * Builds a MERGE node whose single input is the given builder, which keeps the caller's node
     * as its child.
     */
    private static Instrumentation.ExpressionNode.Builder mergeNode(String delimiter, Instrumentation.ExpressionNode.Builder inputNode)
    {
        Instrumentation.Operator.Merge.Builder merge = Instrumentation.Operator.Merge.newBuilder().setDelimiter(delimiter).setInputArray(inputNode);

        return Instrumentation.ExpressionNode.newBuilder().setType(Instrumentation.ExpressionNode.Type.MERGE).setMergeOp(merge);
    }

    /**
     * Copies the three header fields shared by every rule type: correlation flag, name and
     * priority. The per-type converters then add only the match and naming rules.
     */
    private static BackendCfg.BackendRule.Builder newRuleBuilder(BackendDiscoveryConfig backendConfig) {
        BackendCfg.BackendRule.Builder rule = BackendCfg.BackendRule.newBuilder();
        rule.setCorrelationEnabled(backendConfig.isCorrelationEnabled());
        rule.setName(backendConfig.getName());
        rule.setPriority(backendConfig.getPriority());
        return rule;
    }

    /**
     * Produces the char array for xorToString. Only a one-character input gets an extra XOR with
     * 32 on its single character; empty and longer inputs pass through unchanged.
     */
    private static char[] xorToChars(String s)
    {
        char[] chr = s.toCharArray();

        if (chr.length == 1) {
            chr[0] = (char) (chr[0] ^ 32);
        }
        return chr;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, cycling through
     * five fixed values. Positions 0, 5 and 10, for example, all use the case-0 key. The in-place
     * change affects only the fresh array that toCharArray produced in xorToChars.
     */
    private static String xorToString(char[] in)
    {
        for (int i = 0; i < in.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 103; break;
                case 1: key = 65; break;
                case 2: key = 68; break;
                case 3: key = 72; break;
                default: key = 32; break;
            }

            in[i] = (char) (in[i] ^ key);
        }

        // Interning makes equal results share one String instance.
        return new String(in).intern();
    }
}
