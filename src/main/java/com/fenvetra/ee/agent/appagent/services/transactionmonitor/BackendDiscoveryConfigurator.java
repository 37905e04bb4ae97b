/*
 * Groups the controller's backend discovery configs by exit-point type and subtype, orders each
 * group's rules by priority, and pushes each group into the matching exit-point discoverer.
 * applyDiscoveryConfigs is the entry point. It stores the configs with BackendConfigLoader, builds
 * the groups with groupConfigs, and then runs configureGroups. Each discoverer comes either from
 * the active-request map, looked up by subtype name, or from the discoverers array, indexed by
 * type; the DiscoveryFilter makes that choice. After each group the exit-call registry's name
 * caches are cleared. A type string that cannot be parsed skips only its own group.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendDiscoveryConfigurator {

    /**
     * Named by the decoded string from the static block below; every info and warn line in
     * configureGroups goes through it.
     */
    private static Logger logger;
    /**
     * Only clearNameCaches is called on it, once after each group in configureGroups, whether or
     * not that group's type parsed.
     */
    private final ExitCallRegistry exitCallTracker;
    /**
     * Decides, for each type and subtype, whether the discoverer comes from the active-request map
     * by name or from the discoverers array by type index.
     */
    private final DiscoveryFilter discoveryFilter;

    static {
        logger = Logger.getLogger(decodeXorChars(toXorChars("")));
    }

    public BackendDiscoveryConfigurator(final ExitCallRegistry exitCallTracker, final DiscoveryFilter discoveryFilter) {
        this.exitCallTracker = exitCallTracker;
        this.discoveryFilter = discoveryFilter;
    }

    /**
     * A null collection returns at once and leaves BackendConfigLoader and every discoverer
     * untouched. An empty collection is still stored, but it configures nothing, because
     * configureGroups returns on an empty map.
     */
    public void applyDiscoveryConfigs(final Collection<BackendDiscoveryConfig> configs,
            final ExitPointDiscoverer[] discoverers, final ActiveRequestMap<String, ExitPointDiscoverer> activeRequests) {
        if (configs == null) {
            return;
        }
        BackendConfigLoader.setBackendDiscoveryConfigs(configs);
        final Map<ExitPointKey, ArrayList<BackendDiscoveryRule>> groups = groupConfigs(configs);
        configureGroups(groups, discoverers, activeRequests);
    }

    /**
     * For each group the rules are ordered and the discoverer resolved. discoverer.configure then
     * receives the rules wrapped in a TransactionMonitorConfig, plus a flag telling whether any
     * rule has discovery on. setEnabled gets false when the list is empty. Example: two configs
     * for one type and subtype, both disabled, give an empty list, dump false and a disabled
     * discoverer.
     */
    private void configureGroups(final Map<ExitPointKey, ArrayList<BackendDiscoveryRule>> groups,
            final ExitPointDiscoverer[] discoverers, final ActiveRequestMap<String, ExitPointDiscoverer> activeRequests) {
        // control-flow flag; normally zero
        final int dc = AgentFlags.discoveryFlag;
        if (groups.isEmpty()) {
            return;
        }
        for (final ExitPointKey key : groups.keySet()) {
            final ArrayList<BackendDiscoveryRule> list = groups.get(key);
            // Single-rule and empty lists are already in order, so sorting and normalizing are
            // skipped for them.
            if (list.size() > 1) {
                CollectionUtils2.sort((List<BackendDiscoveryRule>) list, (Comparator<? super BackendDiscoveryRule>) new ConfigOrderComparator());
                CollectionUtils2.normalize(list);
            }
            final String name = key.getExitPointSubType();
            try {
                // A type string that parseEnum rejects throws IllegalArgumentException, which
                // jumps to the catch below and skips configuring this group.
                final TransactionExitPointType type = ConfigKeys.parseEnum(TransactionExitPointType.class, key.getExitPointType());
                ExitPointDiscoverer discoverer;
                // For name-tracked types the discoverer is looked up by subtype in the
                // active-request map and may be null when nothing is registered under that name; a
                // null discoverer is only logged.
                if (this.discoveryFilter.isTrackedByName(type, name)) {
                    discoverer = activeRequests.get(name);
                    if (dc != 0) {
                        discoverer = discoverers[ConfigKeys.indexOf(type)];
                    }
                }
                else {
                    discoverer = discoverers[ConfigKeys.indexOf(type)];
                }
                // Stays false for an empty list; with the flag at zero a non-empty list always
                // yields true, because groupConfigs only adds rules whose discovery is on.
                boolean dump = false;
                // the type's exit calls are detected when a rule has discovery on (its processor's config is enabled)
                for (final BackendDiscoveryRule discoveryEntry : list) {
                    if (discoveryEntry.isDiscoveryEnabled()) {
                        dump = true;
                        logger.info(BackendDiscoveryConfigurator.obfuscatedStrings[3] + key);
                        if (dc == 0) {
                            break;
                        }
                    }
                    if (dc != 0) {
                        break;
                    }
                }
                if (!dump) {
                    logger.info(BackendDiscoveryConfigurator.obfuscatedStrings[1] + key);
                }
                // configure runs before setEnabled, so the discoverer already holds the new rules
                // when its enabled state is set.
                if (discoverer != null) {
                    discoverer.configure(new TransactionMonitorConfig(list), dump);
                    discoverer.setEnabled(list.size() != 0);
                    logger.info(BackendDiscoveryConfigurator.obfuscatedStrings[2] + key + BackendDiscoveryConfigurator.obfuscatedStrings[4] + list.size());
                }
                if (discoverer == null || dc != 0) {
                    logger.info(BackendDiscoveryConfigurator.obfuscatedStrings[6] + key);
                }
            }
            catch (IllegalArgumentException e) {
                // Only this group is skipped: the loop still clears caches and moves on to the
                // next key. The stack trace is logged only at debug level.
                logger.warn(BackendDiscoveryConfigurator.obfuscatedStrings[0] + key + BackendDiscoveryConfigurator.obfuscatedStrings[5]);
                if (logger.isDebugEnabled()) {
                    logger.debug(e.toString(), e);
                }
            }
            // Runs after every group, including ones whose type failed to parse.
            this.exitCallTracker.clearNameCaches();
            if (dc != 0) {
                break;
            }
        }
    }

    /**
     * Keys compare by value, so configs with equal type and subtype strings, nulls included, share
     * one list. A key is created even for a disabled config, so a type and subtype whose configs
     * are all disabled reach configureGroups with an empty list. With the flag at zero, only
     * configs with discovery on become rules.
     */
    private Map<ExitPointKey, ArrayList<BackendDiscoveryRule>> groupConfigs(final Collection<BackendDiscoveryConfig> configs) {
        final int dc = AgentFlags.discoveryFlag;
        final Map<ExitPointKey, ArrayList<BackendDiscoveryRule>> groups = new HashMap<ExitPointKey, ArrayList<BackendDiscoveryRule>>();
        for (final BackendDiscoveryConfig config : configs) {
            final String exitPointType = config.getExitPointType();
            final String exitPointSubType = config.getExitPointSubType();
            final ExitPointKey key = new ExitPointKey(this, exitPointType, exitPointSubType);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<BackendDiscoveryRule>());
            }
            if (config.isDiscoveryEnabled() || dc != 0) {
                final BackendDiscoveryRule entry = createEntry(config);
                groups.get(key).add(entry);
            }
            if (dc != 0) {
                break;
            }
        }
        return groups;
    }

    private BackendDiscoveryRule createEntry(final BackendDiscoveryConfig config) {
        return new BackendDiscoveryRule(config);
    }

    // second stage of the string decoding: position-dependent XOR
    private static String decodeXorChars(final char[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            int temp = 0;
            switch (i % 5) {
                case 0: {
                    temp = 29;
                    break;
                }
                case 1: {
                    temp = 72;
                    break;
                }
                case 2: {
                    temp = 48;
                    break;
                }
                case 3: {
                    temp = 70;
                    break;
                }
                default: {
                    temp = 102;
                    break;
                }
            }
            final char[] array2 = array;
            final int n = i;
            array2[n] ^= (char)temp;
        }
        return new String(array).intern();
    }

    // first stage of the string decoding
    private static char[] toXorChars(final String string) {
        // A one-char input gets an extra XOR on its only char before decodeXorChars runs; longer
        // inputs come back as the unchanged char array.
        final char[] chars = string.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int index = 0;
            array[index] ^= (char) 0x66;
        }
        return chars;
    }

    /**
     * Message fragments for the log lines in configureGroups, referenced by index and filled once
     * by the static block below.
     */
    private static final String[] obfuscatedStrings;

    static {
        obfuscatedStrings = new String[] { decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")) };
    }

    /** The exit-point type and subtype the controller's backend discovery configs are grouped by. */
    private static final class ExitPointKey {

        private final String exitPointType;
        private final String exitPointSubType;

        ExitPointKey(BackendDiscoveryConfigurator configurator, String exitPointType, String exitPointSubType) {
            this.exitPointType = exitPointType;
            this.exitPointSubType = exitPointSubType;
        }

        String getExitPointType() {
            return exitPointType;
        }

        String getExitPointSubType() {
            return exitPointSubType;
        }

        /**
         * Null-safe on both fields and consistent with hashCode, so a null type or subtype still
         * groups correctly in the HashMap.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ExitPointKey)) {
                return false;
            }
            ExitPointKey other = (ExitPointKey) o;
            return equal(exitPointType, other.exitPointType) && equal(exitPointSubType, other.exitPointSubType);
        }

        private static boolean equal(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public int hashCode() {
            // Computed as type hash times 31 plus subtype hash, with null counting as 0; a key
            // with both parts null hashes to 0.
            return (exitPointType != null ? exitPointType.hashCode() : 0) * 31
                    + (exitPointSubType != null ? exitPointSubType.hashCode() : 0);
        }

        @Override
        public String toString() {
            // This type/subtype form is what the log lines in configureGroups print for each
            // group.
            return exitPointType + "/" + exitPointSubType;
        }
    }

    /** Orders the rules of one group: prioritized rules first, the highest priority first. */
    private static final class ConfigOrderComparator implements Comparator<BackendDiscoveryRule> {

        public int compare(BackendDiscoveryRule a, BackendDiscoveryRule b) {
            // Swapping a and b sorts in descending order: rules with priorities 1, 5 and 3 end up
            // as 5, 3, 1. Integer.compare avoids the overflow a plain subtraction of priorities
            // could hit.
            return Integer.compare(b.getPriority(), a.getPriority());
        }
    }
}
