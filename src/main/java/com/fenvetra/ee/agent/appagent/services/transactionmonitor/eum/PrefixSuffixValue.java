package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class PrefixSuffixValue extends ValueSplitter<String> {
    String prefix;
    String suffix;

    private static final String fieldName = decode("");

    public PrefixSuffixValue(String value, int index) {
        boolean flag = AgentFlags.valueFlag;
        prefix = value.substring(0, index);
        if (prefix.equals("")) {
            prefix = null;
        }
        suffix = value.substring(index);
        if (suffix.equals("")) {
            suffix = null;
        }
        if (flag) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    @Override
    public String transform(String value) throws ReflectionException2 {
        return value;
    }

    @Override
    public void setValue(Object source, String value) throws ReflectionException2 {
        boolean flag = AgentFlags.valueFlag;
        ReflectionUtil.invokeMethod(source, fieldName, ReflectionConstants.STRING_PARAM_TYPES, new String[]{value});
        if (AgentFlags.toggle) {
            AgentFlags.valueFlag = !flag;
        }
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    // Restores an XOR-masked string constant.
    private static String decode(String obfuscated) {
        char[] source = obfuscated.toCharArray();
        char[] chars = source;
        for (int length = chars.length, index = 0; length > index; index++)
            chars[index] = (char) (chars[index] ^ "N\u0007{A\\".charAt(index % 5));
        return new String(chars).intern();
    }
}
