/*
 * Holds one condition for matching method invocation data: which value to read (a parameter
 * position or the return value), an optional chain of getter names to apply to it, and the
 * StringMatch the result must satisfy. MethodInvocationMatcher reads these fields through the
 * getters to extract, transform and test the value. Instances are built either from a controller
 * match condition or directly from getter names and a match; the second form leaves position at 0
 * and returnValue false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Mutable holder; every field except returnValue has a setter.
 */
public class MethodInvocationDataMatcher {
	
    /**
     * Index into the invocation's parameter array; ignored when returnValue is true.
     */
    private int position;
    /**
     * When true, the return value is read instead of a parameter; only the condition-based
     * constructor can set it.
     */
    private boolean returnValue;
    /**
     * Getter names applied to the extracted value; null or empty means the value's own toString is
     * compared.
     */
    private String[] stateGetterMethods;
    /**
     * Test applied to the final string form of the extracted value.
     */
    private StringMatch match;
    /**
     * Three fragments that toString places around the field values, filled once by the static
     * initialiser.
     */
    private static final String[] strings;
    
    // Decodes the obfuscated message strings.
    static {
        // Each fragment is XORed per character with a key chosen by index modulo 5 and interned
        // into its slot.
        String[] decoded = new String[3];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[1] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        decoded[2] = new String(chars).intern();
        strings = decoded;
    }

    /**
     * Takes position, return-value flag and getter chain from the condition's gatherer config and
     * the match from the condition itself; a null gatherer config or transformer throws
     * NullPointerException.
     */
    public MethodInvocationDataMatcher(MethodInvocationDataMatchCondition pParamGathererConfig) {
        int counter = AgentFlags.matcherFlowCounter;
        this.position = pParamGathererConfig.getMethodDataGathererConfig().getPosition();
        this.returnValue = pParamGathererConfig.getMethodDataGathererConfig().isReturnValueGatherer();
        this.stateGetterMethods = pParamGathererConfig.getMethodDataGathererConfig().getObjectDataTransformer().getObjectStateGetterMethods();
        this.match = pParamGathererConfig.getMatch();
        // A nonzero AgentFlags.matcherFlowCounter flips the shared AgentFlags.flowToggle each time
        // this constructor runs.
        if (counter != 0) {
            AgentFlags.flowToggle = !AgentFlags.flowToggle;
        }
    }

    /**
     * Leaves position at 0 and returnValue false, so extractValue reads the first parameter, or
     * null when the method has none.
     */
    public MethodInvocationDataMatcher(String[] pStateGetterMethods, StringMatch pMatch) {
        this.stateGetterMethods = pStateGetterMethods;
        this.match = pMatch;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int pPosition) {
        this.position = pPosition;
    }

    public String[] getStateGetterMethods() {
        return this.stateGetterMethods;
    }

    /**
     * Stores the caller's array reference, so later changes to that array change what is matched.
     */
    public void setStateGetterMethods(String[] pStateGetterMethods) {
        this.stateGetterMethods = pStateGetterMethods;
    }

    public StringMatch getMatch() {
        return this.match;
    }

    public void setMatch(StringMatch pMatch) {
        this.match = pMatch;
    }

    public boolean isReturnValue() {
        return this.returnValue;
    }

    @Override
    public String toString() {
        // Joins position, the display form of the getter list and the match with the three
        // fragments; when flowToggle is set it also increments the shared matcherFlowCounter.
        int n = AgentFlags.matcherFlowCounter;
        String string = strings[0] + this.position + strings[1] + CollectionUtils2.toDisplayString(this.stateGetterMethods) + strings[2] + this.match + "";
        if (AgentFlags.flowToggle) {
            ++n;
            AgentFlags.matcherFlowCounter = n;
        }
        return string;
    }
}
