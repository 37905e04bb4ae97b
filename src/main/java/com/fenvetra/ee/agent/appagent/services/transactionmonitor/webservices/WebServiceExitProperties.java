/*
 * Supplies CallContext values by reading fields of a wrapped object through ReflectionUtil:
 * service name, operation name and transport URL. Each getter catches ReflectionException2, logs
 * it unless it is flagged as suppressed, and returns an empty string. The third value, fourth
 * value and detail suffix are fixed at null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class WebServiceExitProperties implements CallContext {
    public static final Logger logger = Logger
            .getLogger(decodeString(decodeChars("")));
    public static final String secondaryFieldName = decodeString(decodeChars(""));
    public static final String firstFieldName = decodeString(decodeChars(""));
    public static final String secondFieldName = decodeString(decodeChars(""));
    public static final String thirdFieldName = decodeString(decodeChars(""));
    private static final String[] decodedStrings = new String[] {decodeString(decodeChars("")), decodeString(decodeChars(""))};
    private Object target = null;

    public WebServiceExitProperties(Object object) {
        this.target = object;
    }

    public String getServiceName() {
        try {
            Object value = ReflectionUtil.getFieldValue(target, firstFieldName);
            // StringUtils.toStringValue converts whatever object the field holds.
            return StringUtils.toStringValue(value);
        } catch (ReflectionException2 e) {
            if(!e.isSuppressed()){
                logger.warn(decodedStrings[0] + e.getMessage(), e);
            }
        }
        return "";
    }

    public String getOperationName() {
        try {
            Object value = ReflectionUtil.getFieldValue(target, secondFieldName);
            return StringUtils.toStringValue(value);
        } catch (ReflectionException2 e) {
            if(!e.isSuppressed()){
                logger.warn(decodedStrings[1] + e.getMessage(), e);
            }
        }
        return "";
    }

    public String getTransportUrl() {
        try {
            Object value = ReflectionUtil.getFieldValue(target, thirdFieldName);
            // The value is cast rather than converted, so only a String or null passes;
            // ReflectionException2 is the only exception caught.
            return (String)value;
        } catch (ReflectionException2 e) {
            if(!e.isSuppressed()){
                // Uses the same log prefix as getOperationName.
                logger.warn(decodedStrings[1] + e.getMessage(), e);
            }
        }
        return "";
    }

    @Override
    public String getThirdValue() {
        // BaseExitCallResolver.getRuntimeValue returns this value without a fallback, so rule
        // properties mapped to it resolve to null.
        return null;
    }

    @Override
    public String getFourthValue() {
        return null;
    }

    @Override
    public String getDetailSuffix() {
        return null;
    }

private static char[] decodeChars(String text) {
	char[] chars = text.toCharArray();
	// A one-character input is first XORed with 0x18.
	if (chars.length == 1) {
		chars[0] ^= 0x18;
	}
	return chars;
}
private static String decodeString(char[] chars) {
	for(int i = 0, length = chars.length; i < length; i++) {
		// XORs each character with a five-character key cycling on i % 5 and interns the result.
		chars[i] ^= "\u001eO-/\u0018".charAt(i % 5);
	}
	return new String(chars).intern();
}
}
