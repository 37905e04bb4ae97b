/*
 * Holds the service endpoint rules an entry point handler passes to the detector. It keeps include
 * and exclude match-point lists, each wrapped from controller definitions and sorted, plus match
 * configs. Each setter replaces its list and recomputes a flag telling whether any entry in it is
 * enabled. hasAnyRules ORs the three flags, and ServiceEndpointDetector.detectEndpoint checks it
 * before resolving.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.collections.CollectionUtils2;

import java.util.ArrayList;
import java.util.List;

public class ServiceEndpointMatchRules {

    /**
     * Volatile, so a thread calling hasAnyRules sees flags set by the configuring thread. They
     * count only enabled rules, so a non-empty list whose entries are all disabled still leaves
     * its flag false.
     */
    private volatile boolean hasExcludeMatchPoints = false;
    private volatile boolean hasIncludeMatchPoints = false;
    private volatile boolean hasMatchConfigs = false;

    /**
     * Lists start empty and no setter assigns null, so the getters never return null; they hand
     * out the stored lists themselves.
     */
    private List<CustomMatchPointDefinition> includeMatchPoints = new ArrayList<CustomMatchPointDefinition>();
    private List<CustomMatchPointDefinition> excludeMatchPoints = new ArrayList<CustomMatchPointDefinition>();
    private List<ServiceEndpointMatchConfig> matchConfigs = new ArrayList<ServiceEndpointMatchConfig>();

    private static final String strings[] = {decode(prepare("")),
                                            decode(prepare("")),
                                            decode(prepare("")),
                                            decode(prepare(""))
                                            }
                                            ;

    public List<CustomMatchPointDefinition> getIncludeMatchPoints() {
        return includeMatchPoints;
    }

    public List<CustomMatchPointDefinition> getExcludeMatchPoints() {
        return excludeMatchPoints;
    }

    public List<ServiceEndpointMatchConfig> getMatchConfigs() {
        return matchConfigs;
    }

    /**
     * A null argument leaves both the list and the flag untouched. For example, three definitions
     * with only the second enabled give a sorted list of three adapters and a true flag; with all
     * three disabled the list still holds three but the flag is false.
     */
    public void setIncludeMatchPoints(List<ServiceEndpointDefinition> includeMatchPoints) {
        if (includeMatchPoints == null) {
            return;
        }
        boolean hasEnabledRules = false;
        List<CustomMatchPointDefinition> definitions = new ArrayList<CustomMatchPointDefinition>();
        for (ServiceEndpointDefinition def : includeMatchPoints) {
            definitions.add(new ServiceEndpointDefinitionAdapter(def));
            // getMatchPointRule() is dereferenced for every entry, so a definition without a rule
            // throws before assignment and the previous list and flag stay in place.
            if (def.getMatchPointRule().isEnabled()) {
                hasEnabledRules = true;
            }
        }
        // Sorted before being published to the field, so readers see only the ordered list.
        sortMatchPoints(definitions);
        this.includeMatchPoints = definitions;
        hasIncludeMatchPoints = hasEnabledRules;
    }

    /**
     * Same steps as setIncludeMatchPoints, applied to the exclude list and its flag.
     */
    public void setExcludeMatchPoints(List<ServiceEndpointDefinition> excludeMatchPoints) {
        if (excludeMatchPoints == null) {
            return;
        }
        boolean hasEnabledRules = false;
        List<CustomMatchPointDefinition> definitions = new ArrayList<CustomMatchPointDefinition>();
        for (ServiceEndpointDefinition def : excludeMatchPoints) {
            definitions.add(new ServiceEndpointDefinitionAdapter(def));
            if (def.getMatchPointRule().isEnabled()) {
                hasEnabledRules = true;
            }
        }
        sortMatchPoints(definitions);
        this.excludeMatchPoints = definitions;
        hasExcludeMatchPoints = hasEnabledRules;
    }

    /**
     * Keeps the caller's list as given, with no wrapping or sorting, so later changes the caller
     * makes to it show here; the flag is true if any config is enabled.
     */
    public void setMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        if (matchConfigs == null) {
            return;
        }
        boolean hasEnabledRules = false;
        for (ServiceEndpointMatchConfig config : matchConfigs) {
            if (config.isEnabled()) {
                hasEnabledRules = true;
            }
        }
        this.matchConfigs = matchConfigs;
        hasMatchConfigs = hasEnabledRules;
    }

    public boolean hasAnyRules() {
        return hasMatchConfigs || hasExcludeMatchPoints || hasIncludeMatchPoints;
    }

    @Override
    public String toString() {
        // Shows hasAnyRules, the exclude list and the match configs between the stored label
        // strings.
        return strings[3] +
                hasAnyRules() +
                 strings[1] + excludeMatchPoints +
                 strings[2] + matchConfigs +
                 strings[0];
    }

    /**
     * A null input gives a new empty list; otherwise the given list is ordered with
     * MatchPointComparator and that same list is returned.
     */
    private List<CustomMatchPointDefinition> sortMatchPoints(List<CustomMatchPointDefinition> matchPoints) {
        if (matchPoints == null) {
            return new ArrayList<CustomMatchPointDefinition>();
        }
        CollectionUtils2.sort(matchPoints, new MatchPointComparator());
        return matchPoints;
    }


	// XOR each character with a repeating five-value key
	private static String decode(char[] arr) {
		// Same position-keyed XOR as in the detector but with this file's own keys; the array is
		// overwritten and the interned result returned.
		for (int i = 0; (arr.length) > i; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 55;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 117;
					break;
			}
			arr[i] = (char) (arr[i] ^ key);
		}
		return new String(arr).intern();
	}
	private static char[] prepare(String str) {
		// No single-character adjustment is made, unlike prepare in the other files.
		return str.toCharArray();
	}
}
