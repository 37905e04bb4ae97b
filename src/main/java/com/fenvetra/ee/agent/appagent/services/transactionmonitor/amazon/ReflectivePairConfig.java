/*
 * Builds a transaction record by reading two fields of the first call parameter reflectively. The
 * first value becomes both the short name and the display name, and the second becomes the target.
 * Each value falls back to its own default string when empty. A five-entry table decoded at class
 * load supplies the two field names, the two defaults and an error message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class ReflectivePairConfig extends TransactionRecord {
	private static final Logger logger = Logger.getLogger(decryptString(decryptMe("")));
	private String name2;
	private String target;

	public ReflectivePairConfig(Object[] params, AbstractExitPointInterceptor cd) {
		super(cd);
		// params[0] is read without a check, so params must be non-null and non-empty.
		Object request = params[0];
		try {
			// String.valueOf turns a null field value into the string "null" rather than leaving
			// the field null.
			this.name2 = String.valueOf(ReflectionUtil.getFieldValue(request,
					messages3[0]));
			this.target = String.valueOf(ReflectionUtil.getFieldValue(request,
					messages3[2]));
		} catch (ReflectionException2 exception) {
			if (!exception.isSuppressed()) {
				logger.error(messages3[4], exception);
			}
		}
		// Defaults apply independently. If the name is found but the target is empty, the name is
		// kept and the target becomes messages3[3].
		if (StringUtils.isEmpty(this.name2)) {
			this.name2 = messages3[1];
		}
		if (StringUtils.isEmpty(this.target)) {
			this.target = messages3[3];
		}
	}

	/**
	 * getShortName and getDisplayName2 return the same value.
	 */
	@Override
	public String getShortName() {
		return this.name2;
	}

	public String getDisplayName2() {
		return this.name2;
	}

	public String getTarget() {
		return this.target;
	}

	/**
	 * Only one-character inputs are changed, by XOR with 0x2B, before decryptString applies its
	 * own key at index 0.
	 */
	private static char[] decryptMe(final String string_to_decrypt) {
		char[] string_array = string_to_decrypt.toCharArray();

		if (string_array.length == 1) {
			string_array[0] = (char) (string_array[0] ^ 0x2B);
		}

		return string_array;
	}

	private static final String messages3[];
	static {
		String string_to_decrypt = "";

		String[] _temp = new String[5];
		string_to_decrypt = "";
		_temp[0] = decryptString(decryptMe(string_to_decrypt));
		string_to_decrypt = "";
		_temp[1] = decryptString(decryptMe(string_to_decrypt));
		string_to_decrypt = "";
		_temp[2] = decryptString(decryptMe(string_to_decrypt));
		string_to_decrypt = "";
		_temp[3] = decryptString(decryptMe(string_to_decrypt));
		string_to_decrypt = "";
		_temp[4] = decryptString(decryptMe(string_to_decrypt));
		messages3 = _temp;
	}

	// XOR-decodes an obfuscated string constant.
	private static String decryptString(char[] string_array) {
		int len = string_array.length;
		for (int index = 0; index < len; index++) {
			char c = string_array[index];
			switch (index % 5) {
			case 0:
				c ^= 0x0C;
				break;
			case 1:
				c ^= 0x46;
				break;
			case 2:
				c ^= 0x70;
				break;
			case 3:
				c ^= 0x75;
				break;
			default:
				c ^= 0x2B;
			}
			string_array[index] = c;
		}

		String endString = new String(string_array);
		return endString.intern();
	}
}
