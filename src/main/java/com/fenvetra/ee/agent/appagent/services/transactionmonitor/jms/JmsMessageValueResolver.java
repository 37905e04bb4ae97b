/*
 * Resolves a name for a JMS message in two lookups and returns null when either one fails. The
 * properties map, under propertyKey, gives the name of a message property, and that property's
 * string value on the message is the result. All constants are built once at class load through
 * toChars and then decode, and resolveName only reads them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.Map;

public class JmsMessageValueResolver implements NamingScheme {
	private static final Logger logger;

	public static final String propertyKey;

	private static final String[] strings;

	static {
		String[] values = new String[3];
		propertyKey = decode(toChars(""));
		values[0] = decode(toChars(""));
		values[1] = decode(toChars(""));
		values[2] = decode(toChars(""));
		strings = values;
		logger = Logger.getLogger(decode(toChars("")));
	}

	@Override
	public String resolveName(TransactionContext2 context, final Map<String, String> properties) {
		boolean condition = AgentFlags.debugEnabled;
		// The context must be the message wrapper; any other TransactionContext2 fails here with
		// ClassCastException before the map is read.
		ReflectiveJmsMessage message = (ReflectiveJmsMessage) context;
		// A missing key and a key mapped to null both take the null branch below.
		String key1 = properties.get(propertyKey);
		String result = null;
		if (JmsMessageValueResolver.logger.isDebugEnabled()) {
			JmsMessageValueResolver.logger.debug(strings[1] + key1 + "");
		}
		if (key1 == null) {
			if (JmsMessageValueResolver.logger.isDebugEnabled()) {
				JmsMessageValueResolver.logger.debug(strings[2] + key1 + "");
			}
			result = null;
		}
		else {
			// A message that lacks the configured property yields null and falls to the else
			// branch.
			String value1 = message.getStringProperty(key1);
			if (value1 != null) {
				if (JmsMessageValueResolver.logger.isDebugEnabled()) {
					JmsMessageValueResolver.logger.debug(strings[0] + value1 + "");
				}
				result = value1;
			}
			else {
				if (JmsMessageValueResolver.logger.isDebugEnabled()) {
					JmsMessageValueResolver.logger.debug(strings[2] + key1 + "");
				}
				if (condition) {
					AgentFlags.flag = !AgentFlags.flag;
				}
				result = null;
			}
		}
		return result;
	}

	// Single-character input gets an extra mask before the positional XOR in decode
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x74;
		}
		return chars;
	}

	// XORs each character with a key chosen by its position modulo 5
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Index 7 gives 7 % 5 = 2, so mask 64, and the pattern repeats every five characters;
			// XOR is its own inverse, so applying the same masks twice restores the input.
			switch (i % 5) {
				case 0:
					mask = 65;
					break;
				case 1:
					mask = 13;
					break;
				case 2:
					mask = 64;
					break;
				case 3:
					mask = 100;
					break;
				default:
					mask = 116;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning returns the pooled instance, so equal constants share one String object.
		return new String(chars).intern();
	}
}
