/*
 * Builds the identity of an outgoing RMI call for the transaction monitor, using a static
 * configuration that applyRules replaces and that every instance reads. buildExitCall2 uses one of
 * two paths: default naming, which takes the target's full key, or rule matching, which stores the
 * matched discovery rule in exitPoint. buildIdentifyingProperties and buildDisplayName then follow
 * the same split. On the rule path, buildExitCall2 must run before them, because they read
 * exitPoint and buildIdentifyingProperties throws while it is null. getRuntimeValue answers a
 * single named property from the target's full key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance wraps one correlation header and records which rule, if any, matched it.
 */
public class RMIExitCall extends AbstractExitCall {
    private static final Logger logger = Logger.getLogger(RMIExitCall.decodeString(RMIExitCall.decodeChars("")));
    CorrelationHeader target = null;
    private BackendDiscoveryRule exitPoint = null;
    private String resolvedUrl = null;
    /**
     * Starts as the processor default until applyRules runs, and is volatile so threads building
     * calls see a replacement.
     */
    private static volatile ExitCallConfig exitCallPlan = AbstractExitCallProcessor.defaultConfig;
    /**
     * These key and value arrays are shared by all instances and passed to the base display-name
     * builder; the second key is the URL constant's name.
     */
    private static final String[] identifyingKeys = new String[]{RMIExitCall.decodeString(RMIExitCall.decodeChars("")), RMIExitCallConstants.URL.name()};
    private static final String[] identifyingValues = new String[]{null, null};
    /**
     * Log and exception texts, selected by index elsewhere in this class: 5 for the no-rules
     * warning, 6 for the missing exit point, and 0 to 4 for runtime values.
     */
    private static final String[] messages = new String[]{RMIExitCall.decodeString(RMIExitCall.decodeChars("")), RMIExitCall.decodeString(RMIExitCall.decodeChars("")), RMIExitCall.decodeString(RMIExitCall.decodeChars("")), RMIExitCall.decodeString(RMIExitCall.decodeChars("")), RMIExitCall.decodeString(RMIExitCall.decodeChars("")), RMIExitCall.decodeString(RMIExitCall.decodeChars("")), RMIExitCall.decodeString(RMIExitCall.decodeChars(""))};

    /**
     * Swaps the configuration for all instances at once; the third argument comes from matching
     * the rule list against the RMI definitions.
     */
    public static void applyRules(List<BackendDiscoveryRule> list, boolean active) {
        exitCallPlan = new ExitCallConfig(active, list, matchesSingle(list, ExitCallDefinitions.getRmiConfig()));
    }

    /**
     * Stores only the header; unlike the other constructor, it passes no environment and sets no
     * transaction label.
     */
    public RMIExitCall(CorrelationHeader target) {
        this.target = target;
    }

    public RMIExitCall(MethodExecutionEnvironment environment, CorrelationHeader target) {
        super(environment);
        boolean flag = AgentFlags.branchFlag;
        this.target = target;
        // Labels the monitor's current transaction record with the header's full key before any
        // exit call is built.
        TransactionMonitorService3.getTransactionMonitor().getTransactionRecord().setLabel(this.target.getFullKey());
        if (AgentFlags.checksEnabled) {
            AgentFlags.branchFlag = !flag;
        }
    }

    @Override
    public boolean isEnabled() {
        return exitCallPlan.isEnabled();
    }

    @Override
    protected Map<String, String> buildIdentifyingProperties(TransactionRecord transaction) throws Exception {
        // With default naming there is a single URL property, the full key capped at 100
        // characters, so a 150-character key keeps its first 100.
        if (exitCallPlan.useDefaultNaming()) {
            HashMap<String, String> identifyingProperties = new HashMap<String, String>();
            identifyingProperties.put(RMIExitCallConstants.URL.name(), StringUtils.truncate(this.target.getFullKey(), 100));
            return identifyingProperties;
        }
        if (this.exitPoint != null) {
            // This is an empty array sized to the number of identity matchers in the RMI
            // definitions.
            String[] uniqueKeys = new String[ExitCallDefinitions.getRmiConfig().getIdentityMatchers().length];
            return collectProperties(uniqueKeys, this.exitPoint, transaction, this.environment.getInvokedObject());
        }
        // Reached when default naming is off and buildExitCall2 has not yet stored a matched rule.
        throw new IllegalStateException(messages[6]);
    }

    @Override
    protected String buildDisplayName(Map<String, String> identifyingProperties, Map<String, String> traceIdentities) {
        String displayName = null;
        // Default naming returns the full key without the 100-character cap applied to the URL
        // property.
        if (exitCallPlan.useDefaultNaming()) {
            return this.target.getFullKey();
        }
        if (this.exitPoint != null) {
            // Null or empty properties fall back to the rule's own name.
            displayName = identifyingProperties == null || identifyingProperties.isEmpty() ? this.exitPoint.getName() : buildDisplayName(identifyingKeys, identifyingValues, identifyingProperties, this.exitPoint);
        }
        // Stays null when default naming is off and no rule has matched yet.
        return displayName;
    }

    @Override
    public ExitCallIdentity buildExitCall2() {
        TransactionRecord transaction = TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
        // With no rules configured, no identity is built; it logs a warning with the exit point
        // type and returns null.
        if (exitCallPlan.getRules() == null || exitCallPlan.getRules().isEmpty()) {
            logger.warn(messages[5] + transaction.getExitPointType().name());
            return null;
        }
        if (exitCallPlan.useDefaultNaming()) {
            this.resolvedUrl = this.target.getFullKey();
            // Default naming always uses the first rule as the transaction's span.
            transaction.setSpan(exitCallPlan.getRules().get(0));
            // When branchFlag is set, this falls through to rule matching, which replaces
            // resolvedUrl and the span.
            if (!AgentFlags.branchFlag) {
                return buildExitCallInfo(this.resolvedUrl);
            }
        }
        String[] uniqueKeys = new String[ExitCallDefinitions.getRmiConfig().getIdentityMatchers().length];
        // The chosen rule is kept in exitPoint so later property and display-name calls reuse it.
        this.exitPoint = selectExitPoint(exitCallPlan.getRules(), uniqueKeys, transaction, this.environment.getInvokedObject());
        this.resolvedUrl = buildKey(this.exitPoint, uniqueKeys, transaction, this.environment.getInvokedObject());
        transaction.setSpan(this.exitPoint);
        return buildExitCallInfo(this.resolvedUrl);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord transaction, Object calledObject) {
        // Only the property named by messages[3] is answered; an empty key yields messages[2], and
        // any other name is logged and then thrown.
        if (property.getName().equals(messages[3])) {
            String val = this.target.getFullKey();
            return !StringUtils.isEmpty(val) ? val : messages[2];
        }
        logger.debug(messages[1] + property.getName());
        throw new IllegalStateException(messages[4] + property.getName() + messages[0]);
    }

    // Second stage of the obfuscated string decoding.
    private static String decodeString(char[] chars) {
        // XORs each character in place with a key chosen by its index modulo 5, so the caller's
        // array is overwritten.
        char[] buffer = chars;
        int length = chars.length;
        int index = 0;
        while (length > index) {
            char key;
            char[] target = buffer;
            int position = index;
            char current = target[position];
            switch (index % 5) {
                case 0: {
                    key = '<';
                    break;
                }
                case 1: {
                    key = '1';
                    break;
                }
                case 2: {
                    key = 'a';
                    break;
                }
                case 3: {
                    key = '7';
                    break;
                }
                default: {
                    key = '\r';
                }
            }
            target[position] = (char)(current ^ key);
            ++index;
        }
        // Interning makes equal results share one instance.
        return new String(buffer).intern();
    }

    // First stage of the obfuscated string decoding.
    private static char[] decodeChars(String string) {
        // Only a one-character input has its character XORed; longer inputs pass through unchanged
        // to decodeString.
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 13);
        }
        return chars;
    }
}
