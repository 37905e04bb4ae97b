/*
 * Marked deprecated. Extends the POJO entry point so that each tracked method begin first starts a
 * POJO business transaction with a null match rule and a null name, then continues with the
 * superclass begin handling. isPolicyDisabled returns true unconditionally. Its id reuses the
 * PlayFrameworkEntryPointInterceptor ordinal of the registry enum, so it reports the same id as
 * that entry. The name, description and logger name are decoded from XOR-transformed constants in
 * the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import org.apache.log4j.Logger;

@Deprecated
public class PojoEntryPointInterceptor extends PojoEntryPoint {
	private static final int interceptorId;
	private static final String name;
	private static final String description;
	private static final Logger logger;

	@Override
	public Object onMethodBeginTracked(Object caller, String className,
			String methodName, Object[] params, int methId) {
		// beginTransaction runs before the superclass begin handling, with an explicitly typed
		// null rule and null name.
		TransactionMonitorService3.getTransactionMonitor().beginTransaction(
				TransactionEntryPointType.POJO, BusinessTransactionType.POJO,
				(IMatchPointRule) null, (String) null);
		return super.onMethodBeginTracked(caller, className, methodName, params,
				methId);
	}

	@Override
	protected boolean isPolicyDisabled() {
		// A constant true, whatever the configuration.
		return true;
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	static {
		// Shares the Play entry point's ordinal instead of having one of its own.
		interceptorId = FastInterceptorClassRegistry.Id.PlayFrameworkEntryPointInterceptor
				.ordinal();
		name = decodeString(decodeChars("".toCharArray()));
		description = decodeString(decodeChars("".toCharArray()));
		logger = Logger.getLogger(decodeString(decodeChars("".toCharArray())));
	}

	private static char[] decodeChars(char[] arg) {
		char[] chars = arg;
		// Only a single-character input is XORed with 0x3, in place.
		if (chars.length == 1)
			chars[0] = ((char) (chars[0] ^ 0x3));
		return chars;
	}

	// XOR-decodes a string constant with a five-character key
	private static String decodeString(char[] arg) {
		char[] encodedChars = arg;
		// Walks from the last index down, XORing each char with the key char at idx % 5, then
		// interns the result.
		for (int len = encodedChars.length; len > 0; len--) {
			int idx = len - 1;
			encodedChars[idx] = ((char) (encodedChars[idx] ^ "pmE\013\003"
					.charAt(idx % 5)));
		}
		return new String(encodedChars).intern();
	}
}
