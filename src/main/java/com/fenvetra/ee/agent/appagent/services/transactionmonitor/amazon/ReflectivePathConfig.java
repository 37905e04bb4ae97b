/*
 * Builds a transaction record whose short name is the string returned by invoking a named method
 * on the first call parameter. The record also keeps the last piece of that string after splitting
 * it. The last piece gets a default when it is empty or could not be derived, while the path
 * itself gets none. The method name, the default and the error message come from a three-entry
 * table decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class ReflectivePathConfig extends TransactionRecord {
	private static final Logger logger = Logger.getLogger(decryptString(decryptMe("")));

	private String path;
	private String lastSegment;

	public ReflectivePathConfig(Object[] params, AbstractExitPointInterceptor cd) {
		super(cd);
		try {
			this.path = StringUtils.toStringValue(ReflectionUtil.invokeMethod(params[0],
					messages5[0]));
			if (this.path != null) {
				// split treats its argument as a regular expression and drops trailing empty
				// strings. A path made only of separator matches therefore yields an empty array,
				// and the length check leaves lastSegment null. For pieces [a, b, c], lastSegment
				// is c.
				String[] segments = this.path
						.split("");
				if (segments.length != 0) {
					this.lastSegment = segments[(segments.length - 1)];
				}
			}
		} catch (ReflectionException2 exception) {
			if (!exception.isSuppressed()) {
				logger.error(messages5[2], exception);
			}
		}
		if (StringUtils.isEmpty(this.lastSegment))
			this.lastSegment = messages5[1];
	}

	@Override
	public String getShortName() {
		return this.path;
	}

	public String getLastSegment() {
		return this.lastSegment;
	}

	/**
	 * Only a one-character input is changed, by XOR with 0x24, before decryptString applies key
	 * 0x57 at index 0.
	 */
	private static char[] decryptMe(final String string_to_decrypt) {
		char[] string_array = string_to_decrypt.toCharArray();

		if (string_array.length == 1) {
			string_array[0] = (char) (string_array[0] ^ 0x24);
		}

		return string_array;
	}

	private static final String messages5[];
	static {
		String string_to_decrypt = "";

		String[] _temp = new String[3];
		string_to_decrypt = "";
		_temp[0] = decryptString(decryptMe(string_to_decrypt));
		string_to_decrypt = "";
		_temp[1] = decryptString(decryptMe(string_to_decrypt));
		string_to_decrypt = "";
		_temp[2] = decryptString(decryptMe(string_to_decrypt));
		messages5 = _temp;
	}

	// XOR-decodes an obfuscated string constant.
	private static String decryptString(char[] string_array) {
		// The key cycle by position modulo 5 is 0x57, 0x14, 0x29, 0x52, 0x24. For example, index 9
		// uses 9 % 5 = 4, key 0x24.
		int len = string_array.length;
		for (int index = 0; index < len; index++) {
			char c = string_array[index];
			switch (index % 5) {
			case 0:
				c ^= 0x57;
				break;
			case 1:
				c ^= 0x14;
				break;
			case 2:
				c ^= 0x29;
				break;
			case 3:
				c ^= 0x52;
				break;
			default:
				c ^= 0x24;
			}
			string_array[index] = c;
		}

		String endString = new String(string_array);
		return endString.intern();
	}
}
