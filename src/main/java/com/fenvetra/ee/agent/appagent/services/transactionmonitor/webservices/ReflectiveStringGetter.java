/*
 * Wraps one object and reads the field named by fieldName through ReflectionUtil as a string. A
 * null field value and a failed read both yield an empty string, so callers never receive null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * Reads a field of the target object by reflection as a string.
 */
public class ReflectiveStringGetter {
    private static final Logger logger = Logger
            .getLogger(decodeString(decodeChars("")));
    public static final String fieldName = decodeString(decodeChars(""));
    private static final String decodedString = decodeString(decodeChars(""));
    Object target = null;
    public ReflectiveStringGetter(Object object) {
        this.target = object;
    }

    public String getFieldValue() {
        try {
            Object value = ReflectionUtil.getFieldValue(target, fieldName);
            // Null is mapped to an empty string before String.valueOf, which would otherwise
            // produce the text "null".
            if(value == null) return "";
            return String.valueOf(value);
        } catch (ReflectionException2 e) {
            // Failures flagged as suppressed are not logged; either way the method falls through
            // to return an empty string.
            if(!e.isSuppressed()){
                logger.warn(decodedString + e.getMessage(), e);
            }
        }
        return "";
    }

private static char[] decodeChars(String text) {
	char[] chars = text.toCharArray();
	if (chars.length == 1) {
		chars[0] ^= 0x60;
	}
	return chars;
}
private static String decodeString(char[] chars) {
	for(int i = 0, length = chars.length; i < length; i++) {
		chars[i] ^= "=\u001f\rE`".charAt(i % 5);
	}
	return new String(chars).intern();
}
}
