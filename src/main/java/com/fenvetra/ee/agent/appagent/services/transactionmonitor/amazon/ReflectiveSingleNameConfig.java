/*
 * Builds a transaction record whose short name and display name are a single field read
 * reflectively from the first call parameter. When the value is empty, a default from a decoded
 * three-entry table is used instead. The table's other entries are the field name and an error
 * message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class ReflectiveSingleNameConfig extends TransactionRecord {
	private static final Logger logger = Logger.getLogger(decryptString(decryptMe("")));

	private String name3;

	public ReflectiveSingleNameConfig(Object[] params, AbstractExitPointInterceptor cd) {
		super(cd);

		Object request = null;
		// A null or empty params array leaves request null instead of failing here, and that null
		// is still handed to the field lookup.
		if ((params != null) && (params.length > 0)) {
			request = params[0];
		}

		try {
			// A null field value becomes the string "null" through String.valueOf.
			this.name3 = String.valueOf(ReflectionUtil.getFieldValue(request,
					messages4[2]));
		} catch (ReflectionException2 exception) {
			// Exceptions flagged as suppressed are dropped silently. In either case name3 stays
			// null and is replaced by the default below.
			if (!exception.isSuppressed()) {
				logger.error(messages4[0], exception);
			}
		}
		if (StringUtils.isEmpty(this.name3))
			this.name3 = messages4[1];
	}

	@Override
	public String getShortName() {
		return this.name3;
	}

	public String getDisplayName3() {
		return this.name3;
	}

	/**
	 * Only one-character inputs change, by XOR with 0x02, so their net XOR after index 0 of
	 * decryptString is 0x1b.
	 */
	private static char[] decryptMe(final String string_to_decrypt) {
		char[] string_array = string_to_decrypt.toCharArray();

		if (string_array.length == 1) {
			string_array[0] = (char) (string_array[0] ^ 0x02);
		}

		return string_array;
	}

	private static final String messages4[];
	static {
		String string_to_decrypt = "";

		String[] _temp = new String[3];
		string_to_decrypt = "";
		_temp[0] = decryptString(decryptMe(string_to_decrypt));
		string_to_decrypt = "";
		_temp[1] = decryptString(decryptMe(string_to_decrypt));
		string_to_decrypt = "";
		_temp[2] = decryptString(decryptMe(string_to_decrypt));
		messages4 = _temp;
	}

	// XOR-decodes an obfuscated string constant.
	private static String decryptString(char[] string_array) {
		// Keys cycle through 0x19, 0x79, 0x67, 0x1e, 0x02 by position modulo 5, editing the array
		// in place before interning.
		int len = string_array.length;
		for (int index = 0; index < len; index++) {
			char c = string_array[index];
			switch (index % 5) {
			case 0:
				c ^= 0x19;
				break;
			case 1:
				c ^= 0x79;
				break;
			case 2:
				c ^= 0x67;
				break;
			case 3:
				c ^= 0x1e;
				break;
			default:
				c ^= 0x02;
			}
			string_array[index] = c;
		}

		String endString = new String(string_array);
		return endString.intern();
	}
}
