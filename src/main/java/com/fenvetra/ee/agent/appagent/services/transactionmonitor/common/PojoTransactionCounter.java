/*
 * Answers the POJO handler's custom match point lookup for an EJB invocation by naming the
 * transaction after the invoked object and attaching one agent-local match rule.
 * findCustomMatchPoint derives a rendered name from the invoked object, with a constant fallback,
 * and pairs it with the definition from buildMatchPointDefinition. That method builds the rule
 * once and caches it in an instance field. Every text the rule and name use comes from the static
 * strings array, which decode fills when the class is initialized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

import java.util.Collections;

/**
 * Supplies a local POJO custom match point, matched by class annotation, for invoked objects.
 */
public class PojoTransactionCounter extends PojoTransactionHandler {

    public PojoTransactionCounter(TransactionMonitor agentContext) {
        super(agentContext);
    }

    @Override
    protected MatchPointResult findCustomMatchPoint(TransactionContext2 context, int tag, TransactionMonitor agentContext, DetectionContext detectionContext) {
        boolean debug = AgentFlags.debugFlag;
        // The cast assumes callers pass an EjbInvocationContext; any other TransactionContext2
        // raises ClassCastException before a result is built.
        EjbInvocationContext ejbContext = (EjbInvocationContext) context;
        MethodExecutionEnvironment bindable = ejbContext.getExecutionEnvironment();


        //Correlation data
        String tname = TrackedObjectHandler.describeObject(bindable.getInvokedObject());
        // describeObject can return null, so the first constant stands in as the name and the key
        // below never contains the text null.
        if (tname == null) {
            tname = strings[0];
        }

        // The key is the second constant followed by the name, and it is the only rendered name
        // the result carries.
        String matchkey = strings[1] + tname;

        //-- Capture transaction data
        MatchPointResult explorationResult = new MatchPointResult(CollectionUtils2.<CustomMatchPointDefinition>newSet());
        explorationResult.addRenderedNames(Collections.singleton(matchkey));
        explorationResult.addDefinition(buildMatchPointDefinition());
        if (debug) {
            AgentFlags.flagState = !AgentFlags.flagState;
        }
        return explorationResult;
    }

    /**
     * Built on the first call and kept in matchPointDefinition, so later calls return the same
     * object; the rule matches classes carrying the annotation named by strings[4] and methods
     * whose name equals strings[5], uses strings[3] as both display and business transaction name,
     * and splits by strings[2] with operation type 2.
     */
    private CustomMatchPointDefinition buildMatchPointDefinition() {
        if (matchPointDefinition == null) {

            POJOMatchRule pojoMatchRule = new POJOMatchRule();
            pojoMatchRule.setEnabled(true);
            pojoMatchRule.setMatchClassType(POJOMatchType.HAS_CLASS_ANNOTATION);
            pojoMatchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, strings[4]));
            pojoMatchRule.setDisplayName(strings[3]);
            pojoMatchRule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.EQUALS, strings[5])});
            SplitConfig splitConfig = new SplitConfig();
            splitConfig.setSplitOperation(strings[2]);
            splitConfig.setSplitOperationType(2);
            pojoMatchRule.setSplitConfig(new SplitConfig[]{splitConfig});
            matchPointDefinition = new CustomMatchPointDefinition();
            matchPointDefinition.setEntryPointType(TransactionEntryPointType.POJO);
            matchPointDefinition.setAgentType(AgentType.APP_AGENT);
            matchPointDefinition.setBusinessTransactionName(strings[3]);
            matchPointDefinition.setMatchPointRule(pojoMatchRule);
            matchPointDefinition.setLocalToAgent();
        }
        return matchPointDefinition;
    }

    // XOR-decodes an encoded string literal with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles by position modulo 5: index 7 gives 7 % 5 = 2 and key 92, and
            // applying XOR with the same key a second time restores the input character.
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }


    /**
     * Cache for buildMatchPointDefinition; null until the first match point lookup on this
     * instance.
     */
    private CustomMatchPointDefinition matchPointDefinition;

    /**
     * Filled once at class initialization; index 0 is the fallback name, 1 the key prefix, 2 the
     * split operation, 3 the display and transaction name, 4 the annotation and 5 the method name.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
}
