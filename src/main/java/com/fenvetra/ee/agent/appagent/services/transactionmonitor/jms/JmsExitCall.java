/*
 * Describes a JMS destination as an outbound exit call for transaction monitoring, taking the
 * destination's name, type and vendor from the JmsDestinationInfo given at construction. A static
 * config, swapped by configure2 and read by every instance, decides whether the call is enabled
 * and whether the default rule or matched discovery rules govern identity. buildExitCall2 labels
 * the current transaction record and then either uses the first rule directly or selects a rule
 * and builds a key from it. That selected rule is kept in the definition field, which
 * buildIdentifyingProperties and buildDisplayName read later, so those two depend on
 * buildExitCall2 having run first on the same instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JmsExitCall extends AbstractExitCall {

    /**
     * Length limit for identifying values; buildIdentifyingProperties truncates the destination
     * name and type to the same length, 50, written as a literal.
     */
    public static final int MAX_VALUE_LENGTH = 50;

    /**
     * Volatile so that a config replaced by configure2 becomes visible to every thread building
     * exit calls without locking; until configure2 runs, the processor's default config applies.
     */
    private static volatile ExitCallConfig settings =
            AbstractExitCallProcessor.defaultConfig;

    /**
     * Builds a whole new config and publishes it in one assignment, so a reader sees either the
     * old rules or the new ones, never a mix; the third argument is whatever matchesSingle reports
     * for the rules against the JMS destination config.
     */
    public static void configure2(
            List<BackendDiscoveryRule> originalDefs,
            boolean hostAios) {
    	settings = new ExitCallConfig(
                hostAios,
                originalDefs,
                matchesSingle(
                        originalDefs,
                        ExitCallDefinitions.getJmsDestinationConfig()));
    }

    /**
     * Per-instance logger named from strings[0]; the static strings array is filled at class load,
     * before any constructor runs, so the name is ready here.
     */
    Logger log =
            Logger.getLogger(strings[0]);

    protected JmsDestinationInfo destination = null;
    private BackendDiscoveryRule definition = null;
    private String destinationName;

    /**
     * The super call keeps the execution environment, whose invoked object the rule-based paths
     * pass on when matching rules and collecting properties.
     */
    public JmsExitCall(MethodExecutionEnvironment env, JmsDestinationInfo dest) {
        super(env);
        this.destination = dest;
        if (dest != null) {
            dest.setDestinationName(dest.getDestinationName());
        }
    }

    /**
     * Stores only the destination and leaves the environment to the superclass no-argument
     * constructor.
     */
    public JmsExitCall(JmsDestinationInfo dest) {
        this.destination = dest;
    }

    @Override
    public boolean isEnabled() {
        // Reads the shared settings on each call, so enabling follows the latest configure2.
        return settings.isEnabled();
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord txRecord, Object invokedObject) {
        // Maps the requested property to the destination name, type or vendor, returning
        // strings[8] when the value is empty; any other property name is logged at debug level and
        // raises IllegalStateException.
        if (property.getName().equals(strings[4])) {
            String s = destination.getDestinationName();
            return !StringUtils.isEmpty(s) ? s : strings[8];
        } else
        if (property.getName().equals(strings[7])) {
            String s = destination.getDestinationType().toString();
            return !StringUtils.isEmpty(s) ? s : strings[8];
        } else
        if (property.getName().equals(strings[10])) {
            return !StringUtils.isEmpty(destination.getVendor()) ? destination.getVendor() : strings[8];
        } else {
            log.debug(strings[6] + property.getName());
            throw new IllegalStateException(strings[9] + property.getName() + strings[5]);
        }
    }

    @Override
    public ExitCallIdentity buildExitCall2() {
        // Any exception in this path is logged and turned into a null result, so no exit call is
        // recorded.
        try {
            TransactionRecord txRecord = TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
            // The label is the name and vendor joined with no separator; for example, name
            // "orders" and vendor "mq" give "ordersmq".
            String fullValue = destination.getDestinationName() + destination.getVendor();
            txRecord.setLabel(fullValue);

            // With no discovery rules there is nothing to identify the call by, so a warning
            // naming the exit point type is logged and null is returned.
            if (null == settings.getRules() ||
                    settings.getRules().isEmpty()) {
                log.warn(strings[12] + txRecord.getExitPointType().name());
                return null;
            } else
                if (settings.isDefaultDefinition()) {
                    txRecord.setSpan(settings.getRules().get(0));
                    return buildExitCallInfo(fullValue);
                } else {
                    // One array, sized to the JMS destination config's identity matcher count, is
                    // handed first to selectExitPoint and then to buildKey, so anything the first
                    // writes into it is visible to the second.
                    String[] values = new String[ExitCallDefinitions.getJmsDestinationConfig().getIdentityMatchers().length];
                    definition = selectExitPoint(
                            settings.getRules(),
                            values,
                            txRecord,
                            environment.getInvokedObject());

                    destinationName = buildKey(
                            definition,
                            values,
                            txRecord,
                            environment.getInvokedObject());

                    txRecord.setSpan(definition);

                    return buildExitCallInfo(destinationName);
                }
        } catch (Exception e) {
            log.error(strings[11], e);
            return null;
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected Map<String, String> buildIdentifyingProperties(
            TransactionRecord txRecord)
            throws Exception {
        // Snapshot of the shared counter; it is written back, one higher, only on the rule path
        // when toggleFlag is set.
        int count = AgentFlags.counter;
        // Default path: the destination name is truncated to 50 characters, or is empty when null;
        // the type is truncated to 50 and defaults to UNKNOWN; the vendor is stored as is.
        if (settings.isDefaultDefinition()) {
            if (log.isDebugEnabled()) {
                log.debug(strings[3]);
            }
            Map rval = new HashMap();
            
            String s = destination.getDestinationName();
            if (s == null) {
                s = "";
            }
            rval.put(
                    ConfigKeys.keyFor(
                            JMSExitCallConstants.DESTINATION_NAME,
                            JMSExitCallConstants.DESTINATION_NAME),
                    StringUtils.truncate(s, 50));
            
            MessageDestinationType mdt = destination.getDestinationType();
            // UNKNOWN stands in for a missing type so that ConfigKeys.keyFor never receives null.
            if (mdt == null) {
                mdt = MessageDestinationType.UNKNOWN;
            }
            rval.put(
                    ConfigKeys.keyFor(
                            JMSExitCallConstants.DESTINATION_TYPE,
                            JMSExitCallConstants.DESTINATION_TYPE),
                    StringUtils.truncate(
                            ConfigKeys.keyFor(mdt, mdt),
                            50));
            rval.put(
                    ConfigKeys.keyFor(
                            JMSExitCallConstants.VENDOR,
                            JMSExitCallConstants.VENDOR),
                    destination.getVendor());
            return rval;
        } else
        if (definition != null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[1] + definition.getName());
            }

            Map<String, String> rval =
                    collectProperties(
                            new String[ExitCallDefinitions.getJmsDestinationConfig().getIdentityMatchers().length],
                            definition,
                            txRecord,
                            environment.getInvokedObject());
            // buildDisplayName returns the property-built name only while the counter is zero, so
            // this increment changes which name later calls produce.
            if (AgentFlags.toggleFlag) {
                count++;
                AgentFlags.counter = count;
            }
            return rval;
        }
        // Reached when the config is not the default and no rule has been chosen, for example when
        // buildExitCall2 has not run on this instance.
        throw new IllegalStateException(
                strings[2]);
    }

    /**
     * Key names passed, together with metadataValues, to the superclass buildDisplayName: one
     * decoded entry followed by the vendor, destination name and destination type enum names.
     */
    private static final String metadataKeys[] = {
        decodeString(decodeChars("")),
        JMSExitCallConstants.VENDOR.name(),
        JMSExitCallConstants.DESTINATION_NAME.name(),
        JMSExitCallConstants.DESTINATION_TYPE.name()
    };

    /**
     * A single static array of the same length, shared by every instance and thread that builds a
     * display name.
     */
    private static final String metadataValues[] =
            new String[metadataKeys.length];

    @Override
    protected String buildDisplayName(
            Map<String, String> identifyingProperties,
            Map<String, String> extraDetails) {
        // The vendor is the fallback name; the default path appends the truncated destination
        // name, so vendor "mq" and name "orders" give "mqorders".
        String name = destination.getVendor();
        if (settings.isDefaultDefinition()) {
            name = destination.getVendor() + "" +
                    identifyingProperties.get(
                            ConfigKeys.keyFor(
                                    JMSExitCallConstants.DESTINATION_NAME,
                                    JMSExitCallConstants.DESTINATION_NAME));
        } else if (definition != null) {
            // On the rule path, a name built from the properties is returned only when the counter
            // is zero; otherwise, or when there are no properties, the rule's own name is used.
            if (identifyingProperties != null &&
                    !identifyingProperties.isEmpty()) {
                name = buildDisplayName(
                        metadataKeys,
                        metadataValues,
                        identifyingProperties,
                        definition);
                if (AgentFlags.counter == 0) return name;
            }
            name = definition.getName();
        }
        return name;
    }


    /**
     * Log messages and property names used above, decoded once at class load; indexes match the
     * trailing numbers.
     */
    private static final String strings[] = {
        decodeString(decodeChars("")), //0
        decodeString(decodeChars("")), //1
        decodeString(decodeChars("")), //2
        decodeString(decodeChars("")), //3
        decodeString(decodeChars("")), //4
        decodeString(decodeChars("")), //5
        decodeString(decodeChars("")), //6
        decodeString(decodeChars("")), //7
        decodeString(decodeChars("")), //8
        decodeString(decodeChars("")), //9
        decodeString(decodeChars("")), //10
        decodeString(decodeChars("")), //11
        decodeString(decodeChars(""))  //12
    };

    /**
     * A one-character input has that character XORed with a fixed value; longer or empty inputs
     * pass through unchanged before decodeString.
     */
    private static char[] decodeChars(String encoded) {
        char decoded[] = encoded.toCharArray();
        if (decoded.length == 1) {
            decoded[0] ^= (char) ((7 * 12)+2);
        }
        return decoded;
    }

    /**
     * Works in place on the given array, XORing each character with one of five fixed keys chosen
     * by index mod 5, so the pattern repeats every five characters; the result is interned, and an
     * empty input yields an empty string.
     */
    private static String decodeString(char[] encoded) {
        int n = encoded.length;
        char result[] = encoded;
        for (int i = 0; n > i; i++) {
            char c = result[i];
            int k;
            switch (i % 5) {
            case 0: 
                k = 26;
                break;
            case 1: 
                k = (2 * 4);
                break;
            case 2: 
                k = 83;
                break;
            case 3: 
                k = ((2 * 32));
                break;
            default:
                k = (((4 * 13) + 34));
                break;
            }
            result[i] = (char) (c ^ k);
        }
        return new String(result).intern();
    }
}
