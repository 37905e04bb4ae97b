/*
 * Builds a transaction name for JAX-RS requests. Each configured segment appends its part to one
 * buffer in order. Afterward the character at each match of one constant is deleted until no match
 * is left. Any other context type gets null, with an info log.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public class JaxRsNameFormatter implements
		com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme {
	private static final String[] STRINGS = { decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")) };

	private static final Logger LOGGER = Logger.getLogger(decode(unmask("")));

	public String resolveName(TransactionContext2 invocation, Map<String, String> metrics) {
		if ((invocation instanceof JaxRsRequestInfo)) {
			JaxRsRequestInfo input = (JaxRsRequestInfo) invocation;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(STRINGS[1] + input.toString());

				LOGGER.debug(STRINGS[2]
						+ CollectionUtils2.toDisplayString(JaxRsConfiguration
										.getPatterns().toArray()));
			}

			StringBuilder out = new StringBuilder();
			// The loop reads one snapshot of the volatile list, so a concurrent update cannot mix
			// old and new segments in one name.
			List patterns = JaxRsConfiguration.getPatterns();
			for (int i = 0; i < patterns.size(); i++) {
				((JaxRsSegment) patterns.get(i)).appendTo(input, out);
			}

			int index;
			// Each pass deletes one character at the match and searches again from the start,
			// until indexOf returns -1.
			while ((index = out.indexOf(STRINGS[3])) != -1) {
				out.deleteCharAt(index);
			}
			return out.toString();
		}

		// Callers get null for contexts that are not JaxRsRequestInfo.
		LOGGER.info(STRINGS[0]);
		return null;
	}

	// String constants are stored XOR-encoded.
	private static char[] unmask(String s) {
		// Only a one-character input gets this extra XOR.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x51;
		}
		return chars;
	}

	/**
	 * XORs each character with a key picked by its position modulo 5 and interns the result.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 6;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 81;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
