/*
 * Pairs one name with a list of string values and answers pattern and membership questions about
 * either part. Pattern tests use Matcher.find, so a pattern succeeds when it occurs anywhere in
 * the text, not only when it spans the whole string. The static block fills a two-entry string
 * table, which only toString reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class NamedValues {
    private String name;
    /**
     * The one constructor always replaces this default list, so every instance ends up holding the
     * list built from the constructor's array.
     */
    private List<String> values = new ArrayList<String>(1);

    static {
        String[] decodedStrings = new String[2];
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                // Each character is XORed with a key chosen by its index modulo 5, so the five
                // keys repeat along the array; applying the same XOR twice restores the input.
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 45 : 93) : 109) : 95) : 19));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[0] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 45 : 93) : 109) : 95) : 19));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[1] = decoded;
        }
        strings = decodedStrings;
    }

    /**
     * Arrays.asList wraps the given array without copying it, so later writes to the caller's
     * array elements show through getValues, and add or remove calls on the returned list throw
     * UnsupportedOperationException.
     */
    public NamedValues(String name, String[] values) {
        this.name = name;
        this.values = Arrays.asList(values);
    }

    public boolean matchesAnyValue(Pattern pattern) {
        // When AgentFlags.controlFlag is true, the loop leaves after testing the first value, so
        // only that value can match; otherwise values are tried in order until one matches. An
        // empty list returns false.
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        for (String value : this.values) {
            if (pattern.matcher(value).find()) {
                return true;
            }
            if (controlFlag == 0) continue;
            break;
        }
        return false;
    }

    public List<String> getValues() {
        return this.values;
    }

    public boolean matchesName(Pattern pattern) {
        return pattern.matcher(this.name).find();
    }

    public boolean containsValue(String value) {
        // List.contains compares with equals, so this is an exact, case-sensitive match against
        // whole values, unlike the pattern methods above.
        return this.values.contains(value);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        // The same controlFlag check as in matchesAnyValue applies here: with the flag set, only
        // the first value is appended after the name.
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(strings[0]);
        stringBuffer.append(strings[1]).append(this.name);
        for (String value : this.values) {
            stringBuffer.append("").append(value);
            if (controlFlag == 0) continue;
            break;
        }
        return stringBuffer.toString();
    }

    private static final String[] strings;
}
