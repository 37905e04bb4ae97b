/*
 * Reads one numeric metric from an MBean attribute value and returns it as a Long. If the
 * attribute definition has a getter chain, the chain is split on dots and passed to
 * ReflectionUtil.invokeMethodChain, and the result is converted. If it has no chain, the value is
 * converted as it is. A reflection failure is logged and yields null.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class MetricReader {
	private static Logger logger = Logger
			.getLogger(decode(toChars("")));

	public static Long readMetric(Object o, JMXAttributeDefinition attributeDefinition) {
		String getterChain = attributeDefinition.getGetterChain();
		if (StringUtils.isEmpty(getterChain)) {
			return toLong(o);
		} else {
			Object value = null;
			try {
				// The dot is escaped because split takes a regular expression, so the chain a.b
				// becomes the two segments a and b.
				value = ReflectionUtil.invokeMethodChain(o, getterChain.split("\\."));
			} catch (ReflectionException2 e) {
				// After logging, value is still null, so the caller gets null rather than an
				// exception.
				logger.error(strings[0] + getterChain, e);
			}
			if (null == value) {
				return null;
			} else {
				return toLong(value);
			}
		}
	}

	protected static Long toLong(Object value) {
		if (logger.isDebugEnabled()) {
			logger.debug(strings[2] + value
					+ strings[1]);
		}
		Long retValue = null;
		if (value instanceof Long) {
			retValue = ((Long) value).longValue();
		} else if (value instanceof Integer) {
			retValue = ((Integer) value).longValue();
		} else if (value instanceof Short) {
			retValue = ((Short) value).longValue();
		} else if (value instanceof Double) {
			// Double and Float are truncated toward zero, so 3.9 gives 3 and -3.9 gives -3. NaN
			// gives 0, and values out of range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
			retValue = ((Double) value).longValue();
		} else if (value instanceof Float) {
			retValue = ((Float) value).longValue();
		} else if (value instanceof Boolean) {
			// Booleans map to 1 for true and 0 for false.
			retValue = ((Boolean) value).booleanValue() ? 1l : 0l;
		} else if (value instanceof String) {
			try {
				// Tries an integer parse first and falls back to a double parse, so "12" gives 12,
				// "12.7" gives 12 and "abc" gives null.
				retValue = Long.parseLong((String) value);
			} catch (NumberFormatException numberFormatException) {
				try {
					Double doubleValue = Double.parseDouble((String) value);
					retValue = doubleValue.longValue();
				} catch (NumberFormatException numberFormatException2) {
				}
			}
		}

		// Types not listed above, such as Byte, BigDecimal or null, give null.
		return retValue;
	}

	private static final String[] strings;

	static {
		strings = new String[] {
				/*  0 */decode(toChars("")),
				/*  1 */decode(toChars("")),
				/*  2 */decode(toChars("")), };
	}

	private static char[] toChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ '\013');
		}
		return chars;
	}

	// Decodes an XOR-masked string constant
	private static String decode(char[] encoded) {
		char[] chars = encoded;
		for (int i = 0; i < (chars.length); i++) {
			chars[i] = (char) (chars[i] ^ ("Ysvf\013".charAt(i % 5)));
		}
		return new String(chars).intern();
	}
}
