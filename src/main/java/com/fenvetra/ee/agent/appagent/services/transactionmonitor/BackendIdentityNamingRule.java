/*
 * Derives a backend identity string from a raw value using a configured regular expression. The
 * constructor reads the option's naming actions once and keeps three settings from them: the
 * compiled pattern, the indexes of the capturing groups to keep, and the separator placed between
 * those groups. resolve then matches a whole input against the pattern and joins the chosen groups
 * in configured order. The remaining getters pass straight through to the wrapped option.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendIdentityNamingRule implements ExitCallProperty {

    private int[] groupIndexes;
    Pattern pattern;
    BackendIdentityOption identityOption;
    public static final String EMPTY = "";
    private String separator = BackendIdentityNamingRule.EMPTY;
    private static final String[] ENCODED_STRINGS = new String[]{decode("".toCharArray()), decode("".toCharArray()),
            decode("".toCharArray())};

    public String getSeparator() {
        return this.separator;
    }

    public BackendIdentityNamingRule(BackendIdentityOption option) {
        this.identityOption = option;

        // Each action is compared against all three setting names. An action whose name matches
        // none of them is ignored, and when a name repeats, the later value overwrites the earlier
        // one. The separator keeps its empty default if no action sets it.
        for (NameValuePair namingAction : identityOption.getNamingActions()) {
            if (namingAction.getName().equals(ENCODED_STRINGS[2])) {
                this.pattern = Pattern.compile(namingAction.getValue());
            }
            if (namingAction.getName().equals(ENCODED_STRINGS[0])) {
                groupIndexes = com.fenvetra.ee.util.string.StringUtils.parseIntArray(namingAction.getValue());
            }
            if (namingAction.getName().equals(ENCODED_STRINGS[1])) {
                this.separator = namingAction.getValue();
            }
        }
    }

    public String getName() {
        return identityOption.getName();
    }

    public NameValuePair[] getNamingActions() {
        return identityOption.getNamingActions();
    }

    public NameValuePair[] getNamingOptions() {
        return identityOption.getNamingOptions();
    }

    public boolean isEnabled() {
        return identityOption.isEnabled();
    }

    public Pattern getPattern() {
        return this.pattern;
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    /**
     * extract a substring from the given string using the 'pattern' set here
     * @param string the string to match against the pattern
     * @return null if there is no match; otherwise the configured groups concatenated with the separator in
     *         between.
     */
    public String resolve(String string) {

        // The flag is read once per call, so a change while a resolve is running does not affect
        // the loop already under way.
        int loop = com.fenvetra.ee.agent.util.AgentFlags.flowFlag ? 1 : 0;

        Matcher matcher = this.pattern.matcher(string);
        if (matcher.matches()) {
            StringBuilder sb = new StringBuilder();

            for (int lim = 0; lim < groupIndexes.length;) {
                sb.append(matcher.group(groupIndexes[lim]));

                // The separator goes only between groups, never after the last one; with indexes
                // [1, 2, 3] and separator "." the output is g1.g2.g3.
                if (lim < groupIndexes.length - 1) {
                    sb.append(separator);
                }
                ++lim;

                // a non-zero flag stops after the first group
                if (loop != 0) break;
            }

            return sb.toString();
        }

        return null;

    }

    // XOR-decodes a string constant with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
