/*
 * Holds one backend-discovery rule, built either from a controller BackendDiscoveryConfig or from
 * a default config for an exit-point type, and resolves its identity options into three parallel
 * per-option arrays. Those arrays hold an ExitCallProperty matcher, an identity value and a
 * StringMatch taken from the discovery conditions. A caller first constructs the rule and then
 * calls resolveConfiguredIdentities or applyPropertyMapping; until then the three arrays are null.
 * resolveIdentities reads the options and conditions from the config the rule holds, so
 * applyPropertyMapping writes its new options into that config before resolving. toString renders
 * the name, the priority, the identity options and the discovery conditions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import org.apache.log4j.Logger;

import java.util.Map;

public class BackendDiscoveryRule {

    private static Logger logger;

    /**
     * Indices 0 to 4 are pieces of the toString output, index 5 is a format that takes an option
     * name, and index 6 is the warning for a null option.
     */
    private static final String[] strings = {
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars(""))
    };

    static {
        logger = Logger.getLogger(decodeString(xorToChars("")));
    }

    private final boolean discoveryEnabled;
    /**
     * Captured once at construction, while resolveIdentities reads the config's conditions
     * instead, so the two can differ only if the config is changed afterwards.
     */
    private final BackendDiscoveryCondition[] discoveryConditions;
    private final boolean correlationEnabled;
    private final boolean supportsCorrelation;
    private int priority;
    private final String exitPointType;
    private final String name;
    private final BackendDiscoveryConfig config;
    /**
     * Not final because applyPropertyMapping replaces it, together with the config's own options.
     */
    private BackendIdentityOption[] identityOptions;

    /**
     * Set by resolveIdentities when any option gets a discovery condition; nothing resets it, so
     * once true it stays true across later calls.
     */
    private boolean conditionMatched = false;
    /**
     * identityMatchers, identityValues and stringMatches share the index of the options array last
     * passed to resolveIdentities; a slot stays null when its option is null or finds no match.
     */
    private ExitCallProperty[] identityMatchers;

    private String[] identityValues;

    private StringMatch[] stringMatches;

    public BackendDiscoveryRule(BackendDiscoveryConfig config) {
        this.config = config;
        name = config.getName();
        discoveryEnabled = config.isDiscoveryEnabled();
        correlationEnabled = config.isCorrelationEnabled();
        supportsCorrelation = config.isSupportsCorrelation();
        priority = config.getPriority();
        exitPointType = config.getExitPointType();
        discoveryConditions = config.getDiscoveryConditions();
        identityOptions = config.getIdentityOptions();
    }

    /**
     * The agent's default rule for backends of an exit-point type the controller sent no rule for: discovery on, the
     * type's name as the rule's name, no identity properties until a property mapping is applied.
     */
    public BackendDiscoveryRule(String exitPointType) {
        this(defaultConfig(exitPointType));
    }

    private static BackendDiscoveryConfig defaultConfig(String exitPointType) {
        BackendDiscoveryConfig config = new BackendDiscoveryConfig();
        config.setName(exitPointType);
        config.setExitPointType(exitPointType);
        config.setDiscoveryEnabled(true);
        // Empty arrays rather than null, so resolveIdentities and the loops in toString run over
        // zero elements instead of failing.
        config.setIdentityOptions(new BackendIdentityOption[0]);
        config.setDiscoveryConditions(new BackendDiscoveryCondition[0]);
        return config;
    }

    /**
     * Identifies the backends by the exit call's properties: each key of the mapping becomes an identity option of the
     * rule, whose value is read from the exit call property the key maps to.
     */
    public void applyPropertyMapping(String mappingName, Map<String, String> properties) {
        // Options follow the map's key iteration order, and that order fixes each value's index;
        // for a map that iterates HOST->host then PORT->port, the options become [HOST, PORT] and
        // resolving sets identityValues to [host, port].
        BackendIdentityOption[] options = new BackendIdentityOption[properties.size()];
        int i = 0;
        for (String name : properties.keySet()) {
            options[i++] = new BackendIdentityOption(name);
        }
        // Written into the config as well, because resolveIdentities looks each option up among
        // the config's options; without this the new options would get no matcher or value.
        config.setIdentityOptions(options);
        this.identityOptions = options;
        if (logger.isDebugEnabled()) {
            logger.debug(mappingName + ": " + properties);
        }
        // With an empty map the options array, and so every resolved array, has length zero.
        resolveIdentities(options, properties);
    }

    /**
     * Passes null properties, so each resolved value becomes the option's own name.
     */
    public void resolveConfiguredIdentities() {
        resolveIdentities(config.getIdentityOptions(), null);
    }

    public void resolveIdentities(
            BackendIdentityOption[] identityOptions, Map<String, String> props) {
        // Fresh arrays on every call replace the results of any earlier call.
        identityMatchers = new ExitCallProperty[identityOptions.length];
        this.identityValues = new String[identityOptions.length];
        stringMatches = new StringMatch[identityOptions.length];
        for (int i = 0; i < identityOptions.length; i++) {
            BackendIdentityOption option = identityOptions[i];
            // A null option leaves all three of its slots null.
            if (option == null) {
                logger.warn(strings[6]);
                continue;
            }
            boolean staticOptionFound = false;
            // fetch configured identity option
            BackendIdentityOption[] configIdentityOptions = config.getIdentityOptions();
            // With no configured options, this option gets no matcher or value and no message is
            // logged for it.
            if (configIdentityOptions != null && configIdentityOptions.length > 0) {
                for (BackendIdentityOption identityOption : configIdentityOptions) {
                    // The first configured option with the same name wins, and any later
                    // duplicates are ignored.
                    if (option.getName().equals(identityOption.getName())) {
                        staticOptionFound = true;
                        // create BackendIdentity
                        ExitCallProperty identity =
                                BackendIdentityResolver.createIdentity(identityOption);
                        identityMatchers[i] = identity;
                        Object propv;
                        // A property map that lacks the option's name yields null here, which
                        // leaves the value slot null.
                        if (props != null && !props.isEmpty())
                            propv = props.get(identityOption.getName());
                        else propv = identityOption.getName();

                        if (propv != null) identityValues[i] = (String) propv;

                        break;
                    }
                }
                // Logged at info, not warn, and the option is still checked against the discovery
                // conditions below.
                if (!staticOptionFound) {
                    String msg = strings[5];
                    logger.info(String.format(msg, option.getName()));
                }
            }
            if (config.getDiscoveryConditions() != null) {
                for (BackendDiscoveryCondition backendDiscoveryCondition :
                        config.getDiscoveryConditions()) {
                    // Only the first condition naming this option is kept.
                    if (option.getName().equals(backendDiscoveryCondition.getIdentityName())) {
                        StringMatch match = backendDiscoveryCondition.getMatch();
                        if (option.getName().equals(backendDiscoveryCondition.getIdentityName())) {
                            stringMatches[i] = match;
                            conditionMatched = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Zero and negative priorities count as not prioritized.
     */
    public boolean isPrioritized() {
        return priority > 0;
    }

    @Override
    public String toString() {
        int DBG = AgentFlags.counter;
        StringBuffer sb = new StringBuffer();
        // Expects both the option and the condition arrays to be non-null; each element is
        // followed by the separator strings[3].
        sb.append(
                strings[2]
                        + getName()
                        + strings[1]
                        + getPriority()
                        + strings[4]);
        BackendIdentityOption[] identityOptions = getIdentityOptions();
        for (BackendIdentityOption identityOption : identityOptions) {
            sb.append(identityOption.toString() + strings[3]);
            if (0 != DBG) {
                AgentFlags.flipped = !AgentFlags.flipped;
                break;
            }
        }
        sb.append(strings[0]);
        BackendDiscoveryCondition[] discoveryConditions = getDiscoveryConditions();
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions) {
            sb.append(discoveryCondition.toString() + strings[3]);
            if (0 != DBG) {
                break;
            }
        }
        return sb.toString();
    }

    public boolean isConditionMatched() {
        return conditionMatched;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return discoveryConditions;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return identityOptions;
    }

    public String[] getIdentityValues() {
        return this.identityValues;
    }

    public StringMatch[] getStringMatches() {
        return this.stringMatches;
    }

    public ExitCallProperty[] getIdentityMatchers() {
        return identityMatchers;
    }

    public BackendDiscoveryConfig getConfig() {
        return config;
    }

    private static char[] xorToChars(String s) {
        char[] cs = s.toCharArray();
        // Only a one-character input is masked here, before decodeString applies its position
        // keys.
        if (cs.length == 1) {
            cs[0] ^= 0x31;
        }
        return cs;
    }

    // Reverses the XOR masking of the string constants.
    private static String decodeString(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 49;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
