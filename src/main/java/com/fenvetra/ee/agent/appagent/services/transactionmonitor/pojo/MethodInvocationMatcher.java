/*
 * Tests a method invocation against a list of data matchers and returns false at the first one
 * that fails. For each matcher, extractValue picks the return value or a positional parameter from
 * the execution environment; matchAll turns that value into a string, either directly or through a
 * reflective getter chain, and tests it with the matcher's StringMatch. A missing value, a null
 * chain result, a failed match or a reflection error yields false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * Stateless utility; both methods are static.
 */
public class MethodInvocationMatcher {

	public static boolean matchAll(List<MethodInvocationDataMatcher> pParamMatchers, MethodExecutionEnvironment pMee) {
		// A nonzero AgentFlags.matcherFlowCounter ends the loop after the first matcher; an empty
		// list returns true.
		int counter = AgentFlags.matcherFlowCounter;
		try {
			for (MethodInvocationDataMatcher pm : pParamMatchers) {
				Object paramValue = MethodInvocationMatcher.extractValue(pm, pMee);
				// A null parameter or return value fails the whole match, with a debug message
				// when debug logging is enabled.
				if (paramValue == null) {
					if (!log.isDebugEnabled()) return false;
					log.debug(strings[4]);
					return false;
				}
				if (log.isDebugEnabled()) {
					log.debug(strings[2] + paramValue);
				}
				Object compareValue = null;
				// With no getters the value's toString is compared; for example an Integer
				// parameter 42 is tested as the string 42.
				if (pm.getStateGetterMethods() == null || pm.getStateGetterMethods().length == 0) {
					compareValue = paramValue.toString();
				} else {
					compareValue = ReflectionUtil.invokeMethodChain(paramValue, pm.getStateGetterMethods());
				}
				if (log.isDebugEnabled()) {
					log.debug(strings[3] + compareValue);
				}
				// A null result from the getter chain fails the match.
				if (compareValue == null) {
					return false;
				}
				if (log.isDebugEnabled()) {
					log.debug(strings[5] + pm.getMatch() + strings[0] + compareValue.toString());
				}
				// The chain may return a non-string, so toString is applied again before matching.
				if (!pm.getMatch().matchString(compareValue.toString())) {
					return false;
				}
				if (counter != 0) break;
			}
			return true;
		}
		catch (ReflectionException2 ex) {
			if (!ex.isSuppressed()) {
				log.warn(strings[1], ex);
			}
			return false;
		}
	}

	/**
	 * Returns null when the environment holds no return value, and for a position at or past the
	 * parameter count, for example position 2 with two parameters; a negative position throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Object extractValue(MethodInvocationDataMatcher pParamMatcher, MethodExecutionEnvironment pMee) {
		Object paramValue = null;
		if (pParamMatcher.isReturnValue()) {
			paramValue = pMee.getReturnValue();
		} else {
			int paramPos = pParamMatcher.getPosition();
			if (paramPos < pMee.getParamValues().length) {
				paramValue = pMee.getParamValues()[paramPos];
			}
		}
		return paramValue;
	}

	private static char[] toChars(String pString) {
		char[] chars = pString.toCharArray();
		// A lone character is XORed with an extra constant before decode applies its key.
		if (chars.length == 1) {
			chars[0] ^= 59;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by index modulo 5 and returns the interned
	 * string; the argument array is overwritten.
	 */
	private static String decode(char[] pChars) {
		int length = pChars.length;
		for (int index = 0; length > index; index++) {
			char c = pChars[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 33;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 59;
					break;
			}
			pChars[index] = (char) (c ^ key);
		}
		return new String(pChars).intern();
	}

	/**
	 * Six message fragments: strings[4] is logged for a missing value, strings[1] on reflection
	 * failure, and the rest label the debug output.
	 */
	private static final String[] strings = new String[]{MethodInvocationMatcher.decode(MethodInvocationMatcher.toChars("")), MethodInvocationMatcher.decode(MethodInvocationMatcher.toChars("")), MethodInvocationMatcher.decode(MethodInvocationMatcher.toChars("")), MethodInvocationMatcher.decode(MethodInvocationMatcher.toChars("")), MethodInvocationMatcher.decode(MethodInvocationMatcher.toChars("")), MethodInvocationMatcher.decode(MethodInvocationMatcher.toChars(""))};
	private static final Logger log = Logger.getLogger(MethodInvocationMatcher.decode(MethodInvocationMatcher.toChars("")));
}
