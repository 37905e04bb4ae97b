/*
 * Holds six flags that remove data from incoming configuration change events, set once from a
 * controller option string. The shared instance from getInstance takes one onConfigChange call
 * that splits the options into a set, sets the flags and marks the filter configured. Later calls
 * are only logged. sanitizeRequest then reads the flags through their getters and edits a
 * ConfigChangeEvent in place: node property values, the call graph raw SQL setting, data gatherer
 * lists, exit point gatherers and info point gatherers. Before configuration it leaves every event
 * untouched.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.commonservices.ConfigChangeHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies the data sensitivity settings received from the controller by stripping
 * the restricted data out of configuration updates.
 */
public class AgentFeatureFilter implements ConfigChangeHandler {

    private static Logger log = Logger.getLogger(decodeString(decodeChars("")));

    public static final AgentFeatureFilter getInstance() {
        return instance;
    }

    // When a flag is set, the corresponding data is stripped from configuration updates
    boolean scrubSensitiveProps = false;
    boolean stripRawSql = false;
    boolean stripExitPoints = false;
    boolean stripPojoGatherers = false;
    boolean stripHttpGatherers = false;
    boolean stripInfoPoints = false;

    public static final String featuresKey = decodeString(decodeChars(""));

    /**
     * Log texts and option keywords, looked up by position everywhere in this class, so entries
     * must keep their indices.
     */
    private static final String[] messages = {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    private static final AgentFeatureFilter instance = new AgentFeatureFilter();
    /**
     * Turns true at the end of the first onConfigChange and never goes back. It gates both further
     * onConfigChange calls and sanitizeRequest.
     */
    private boolean configured = false;

    /**
     * Sets all flags to the given value.
     */
    private void setAllFlags(boolean v) {
        // The per-option pass in onConfigChange calls this with false first, so only options
        // listed in the current string end up set.
        scrubSensitiveProps = v;
        stripRawSql = v;
        stripExitPoints = v;
        stripPojoGatherers = v;
        stripHttpGatherers = v;
        stripInfoPoints = v;
    }

    public boolean isScrubSensitiveProps() {
        return scrubSensitiveProps;
    }

    public boolean isStripRawSql() {
        return stripRawSql;
    }

    public boolean isStripExitPoints() {
        return stripExitPoints;
    }

    public boolean isStripPojoGatherers() {
        return stripPojoGatherers;
    }

    public boolean isStripHttpGatherers() {
        return stripHttpGatherers;
    }

    public boolean isStripInfoPoints() {
        return stripInfoPoints;
    }

    /**
     * @param options options from the controller. Only the first call takes effect.
     */
    @Override
    public synchronized void onConfigChange(String key, String options) {
        int flowState = AgentFlags.flowState;
        // The check runs inside a synchronized method, so two concurrent first calls cannot both
        // apply options.
        if (configured) {
            log.debug(messages[23] + key + messages[20]);
            return;
        } else {
            log.info(messages[22] + key + messages[30] + options + "");
            // A set, so repeated options collapse into one entry.
            Set<String> choices = StringUtils.splitToSet(options);

            // The all-off keyword is tested before the all-on keyword. A list holding both
            // therefore ends with every flag false, and configuration stops there.
            if (choices.isEmpty() || choices.contains(messages[33])) {
                instance.setAllFlags(false);
                if (flowState == 0) {
                    log.info(instance.toString());
                    configured = true;
                    return;
                }
            }
            if (choices.contains(messages[28])) {

                instance.setAllFlags(true);
                if (flowState == 0) {
                    log.info(instance.toString());
                    configured = true;
                    return;
                }
            }
            // otherwise each listed option enables its own flag
            instance.setAllFlags(false);
            // Each entry is trimmed before comparison here, while the two keyword checks above
            // test the entries exactly as split.
            for (String choice : choices) {
                choice = choice.trim();
                // A match leaves this labelled block by break, so the warning at its end runs only
                // for unrecognised entries. Options holding one known and one unknown entry set
                // one flag and log one warning.
                matched: {
                    if (choice.equals(messages[27])) {
                        scrubSensitiveProps = true;
                        if (flowState == 0) {
                            break matched;
                        }
                    }
                    if (choice.equals(messages[32])) {
                        stripRawSql = true;
                        if (flowState == 0) {
                            break matched;
                        }
                    }
                    if (choice.equals(messages[31])) {
                        stripExitPoints = true;
                        if (flowState == 0) {
                            break matched;
                        }
                    }
                    if (choice.equals(messages[21])) {
                        stripPojoGatherers = true;
                        if (flowState == 0) {
                            break matched;
                        }
                    }
                    if (choice.equals(messages[25])) {
                        stripHttpGatherers = true;
                        if (flowState == 0) {
                            break matched;
                        }
                    }
                    if (choice.equals(messages[19])) {
                        stripInfoPoints = true;
                        if (flowState == 0) {
                            break matched;
                        }
                    }
                    log.warn(messages[29] + choice + messages[24] + key + messages[26]);
                }
                if (flowState != 0) {
                    break;
                }
            }
            // The filter counts as configured even when some entries were unrecognised, and there
            // is no later retry.
            log.info(instance.toString());
            this.configured = true;
        }

    }

    @Override
    public String toString() {
        int flowState = AgentFlags.flowState;
        // Builds one line with the six flag values in fixed order between fixed labels.
        // onConfigChange logs it once configuration is done.
        StringBuilder sb = new StringBuilder(messages[14]);
        sb.append(scrubSensitiveProps);
        sb.append(messages[13]);
        sb.append(stripRawSql);
        sb.append(messages[18]);
        sb.append(stripExitPoints);
        sb.append(messages[17]);
        sb.append(stripPojoGatherers);
        sb.append(messages[16]);
        sb.append(stripHttpGatherers);
        sb.append(messages[12]);
        sb.append(stripInfoPoints);
        sb.append(messages[15]);
        // When AgentFlags.flowToggle is set, each call also increments the shared
        // AgentFlags.flowState.
        if (AgentFlags.flowToggle) {
            flowState++;
            AgentFlags.flowState = flowState;
        }
        return sb.toString();
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Each section below runs only under its own flags and edits the event's objects directly. An
     * exception stops the remaining sections and is logged as a warning, while edits already made
     * stay.
     */
    public void sanitizeRequest(ConfigChangeEvent evt) {
        int flowState = AgentFlags.flowState;
        try {

            if (!this.isConfigured()) {
                log.debug(messages[7]);
                return;
            }

            if (isStripRawSql() || isScrubSensitiveProps()) {
                NodeProperties np = evt.getNodeProperties();
                if (np != null) {
                    // Keyed by name, so for duplicate names only the last value survives.
                    Map<String, String> properties = new HashMap<String, String>();
                    if (np.getNameValuePairs() != null) {
                        for (NameValuePair vp : np.getNameValuePairs()) {
                            properties.put(vp.getName(), vp.getValue());
                            if(flowState != 0) {
                                break;
                            }
                        }
                    }
                    // A value is replaced only when the key is present and differs. An absent key
                    // is not added.
                    String propertyValue = properties.get(messages[1]);
                    if (isScrubSensitiveProps()) {
                        if ((propertyValue != null)) {
                            if (!propertyValue.equals(messages[2])) {
                                log.info(messages[10]);
                                properties.put(messages[1], messages[2]);
                            }
                        }
                    }

                    propertyValue = properties.get(messages[8]);
                    if (isStripRawSql()) {
                        if ((propertyValue != null)) {
                            if (!propertyValue.equals(messages[2])) {
                                log.info(messages[6]);
                                properties.put(messages[8], messages[2]);
                            }
                        }

                    }
                    // The rebuilt array follows HashMap order, not the original order, and holds
                    // one pair per distinct name. For example, pairs (a,1), (b,2), (a,3) become
                    // two pairs with a=3.
                    NameValuePair[] arr = new NameValuePair[properties.size()];
                    int i = 0;
                    for (String k : properties.keySet()) {
                        arr[i++] = new NameValuePair(k, properties.get(k));
                        if(flowState != 0) {
                            break;
                        }
                    }
                    np.setNameValuePairs(arr);

                }
            }
            // The raw SQL flag also switches off raw SQL in the call graph settings, apart from
            // the node property handled above.
            if (isStripRawSql()) {
                ApplicationConfiguration ac = evt.getApplicationConfiguration();
                if (ac != null) {
                    CallGraphConfiguration cgc = ac.getCallGraphConfiguration();
                    if (cgc != null) {
                        log.info(messages[0]);
                        cgc.setRawSQL(false);
                    }

                }
            }

            if (isStripHttpGatherers() || isStripPojoGatherers()) {
                DataGathererConfigs dgc = evt.getDataGathererConfigs();
                if (dgc != null) {
                    Collection<ADataGathererConfig> configs = dgc.getDataGathererConfigs();
                    // Kept configs go into a new list, which then replaces the event's collection.
                    List<ADataGathererConfig> modifiedConfigs = new ArrayList<ADataGathererConfig>();

                    if (configs != null) {
                        for (ADataGathererConfig cfg : configs) {
                            // HTTP gatherers leave the block before being added. POJO gatherers
                            // are logged and not added. For example, [HTTP a, POJO b, other c]
                            // with only the HTTP flag keeps b and c.
                            handled: {
                                if ((cfg instanceof HTTPRequestDataGathererConfig) && (isStripHttpGatherers())) {
                                    log.info(messages[11] + cfg.getName());
                                    if (flowState == 0) {
                                        break handled;
                                    }
                                }
                                if ((cfg instanceof POJODataGathererConfig) && (isStripPojoGatherers())) {
                                    log.info(messages[3] + cfg.getName());
                                    if (flowState != 0) {
                                        modifiedConfigs.add(cfg);
                                    }
                                } else {
                                    modifiedConfigs.add(cfg);
                                }
                            }
                            if(flowState != 0) {
                                break;
                            }
                        }
                        // The collection is replaced even when nothing was removed.
                        dgc.setDataGathererConfigs(modifiedConfigs);

                    }

                }
            }
            if (isStripExitPoints()) {
                if (evt.getCustomExitPointDefinitions() != null) {
                    log.info(messages[5]);
                    Collection<CustomExitPointDefinition> epdc = evt.getCustomExitPointDefinitions().getDefinitions();

                    if (epdc != null) {
                        // Each definition keeps its instrumentation point but loses all of its
                        // gatherers. A missing instrumentation point throws, and the catch below
                        // ends the rest of the method.
                        for (CustomExitPointDefinition ce : epdc) {
                            ce.getInstrumentationPoint().setDataGathererConfigurations
                                    ( new MethodInvocationDataGathererConfig[]{});
                            if(flowState != 0) {
                                break;
                            }
                        }

                    }
                }

            }
            if (isStripInfoPoints()) {
                InfoPointGathererConfigs infoPointConfigs = evt.getInfoPointGathererConfigs();
                if (infoPointConfigs != null) {
                    log.info(messages[9]);
                    // Replaced with an empty list rather than null.
                    infoPointConfigs.setInfoPointGathererConfigs(new ArrayList<>());

                }
            }
        } catch (Exception e) {
            log.warn(messages[4], e);
        }
    }

    /**
     * Only a one-character string has that character XORed with ','. Longer strings pass through
     * as a plain char array.
     */
    private static char[] decodeChars(final String m) {
    char[] c = m.toCharArray();
    if (c.length == 1) c[0] ^= ',';
    return c;
  }

  /**
   * XORs each character in place with one of five key characters chosen by index modulo 5, then
   * interns the result.
   */
  private static String decodeString(final char[] sm) {
    char[] a = sm;
    for (int i = 0, l = a.length; i < l; i++) {
      a[i] ^= (i % 5) == 0 ? ']' :                                //0
              (i % 5) == 1 ? '+' :                                //1
              (i % 5) == 2 ? '\u0012' :                           //2
              (i % 5) == 3 ? '\u0012' :                           //3
              ',';
    }
    return new String(a).intern();
  }

}
