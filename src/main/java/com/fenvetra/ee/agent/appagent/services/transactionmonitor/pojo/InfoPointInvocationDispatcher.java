/*
 * Forwards one intercepted method event to the info-point bindings attached to the interceptor
 * registered under an execution id. dispatch fetches those bindings through the transaction
 * monitor's BCI engine registry, and dispatchTo passes each InfoPointDefinition handle, together
 * with the target, method name, descriptor, arguments, thrown or returned value, stage and
 * exit-call frame, to InfoPointInterceptor.reportInfoPoint. Handles of other types are only noted
 * at trace level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

/**
 * Package-private and stateless apart from its trace message table.
 */
class InfoPointInvocationDispatcher {

	static void dispatch(
			int executionId, 
			Object tgt, 
			String methodName,
			String methodDesc,
			Object[] methodParams, 
			Throwable thrownItem, 
			Object returnedItem, 
			int executionStage, 
			ExitCallFrame entryExitBlock, 
			Logger logger) {
		// A nonzero AgentFlags.flowCounter makes the loop below stop after its first binding.
		int counter = AgentFlags.flowCounter;
		InterceptorBinding[] infoPointBindings = TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry()
				.getInterceptor(executionId).getBindings();
		// A single binding is reported directly, and the method returns while the counter is zero.
		if (infoPointBindings.length == 1) {
			InfoPointInvocationDispatcher.dispatchTo(tgt, methodName, methodDesc, methodParams, thrownItem, returnedItem, executionStage, entryExitBlock, infoPointBindings[0], logger);
			if (counter == 0) return;
		}
		InterceptorBinding[] interceptorBindings = infoPointBindings;
		int n = interceptorBindings.length;
		int n2 = 0;
		// Reports bindings in array order; an empty array reports nothing.
		while (n2 < n) {
			InterceptorBinding infoPointBinding = interceptorBindings[n2];
			InfoPointInvocationDispatcher.dispatchTo(tgt, methodName, methodDesc, methodParams, thrownItem, returnedItem, executionStage, entryExitBlock, infoPointBinding, logger);
			++n2;
			if (counter != 0) break;
		}
	}

	private static void dispatchTo(Object tgt, String methodName, String methodDesc, Object[] methodParams, Throwable thrownItem, Object returnedItem, int executionStage, ExitCallFrame entryExitBlock, InterceptorBinding b, Logger logger) {
		InterceptorHandle h = b.getHandle();
		// Only InfoPointDefinition handles are reported; with the counter at zero the method
		// returns right after, so the trace line is reached only for other handle types.
		if (h instanceof InfoPointDefinition) {
			InfoPointInterceptor.reportInfoPoint((InfoPointDefinition) h, tgt, methodName, methodDesc, methodParams, thrownItem, returnedItem, executionStage, entryExitBlock);
			if (AgentFlags.flowCounter == 0) return;
		}
		// The message, naming the handle's class, is built only when trace is enabled.
		if (logger.isTraceEnabled()) {
			logger.trace(strings[0] + h.getClass() + strings[1] + strings[2]);
		}
	}

	/**
	 * Three trace message fragments, filled once by the static initialiser.
	 */
	private static final String[] strings;

	// Decodes the obfuscated message strings.
	static {
		// Each fragment is XORed character by character with a key chosen by index modulo 5, then
		// interned into its slot in order.
		String[] decoded = new String[3];
		char[] chars = "".toCharArray();
		int length = chars.length;
		for (int index = 0; length > index; index++) {
			char c = chars[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 79;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 95;
					break;
			}
			chars[index] = (char) (c ^ key);
		}
		decoded[0] = new String(chars).intern();
		chars = "".toCharArray();
		length = chars.length;
		for (int index = 0; length > index; index++) {
			char c = chars[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 79;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 95;
					break;
			}
			chars[index] = (char) (c ^ key);
		}
		decoded[1] = new String(chars).intern();
		chars = "".toCharArray();
		length = chars.length;
		for (int index = 0; length > index; index++) {
			char c = chars[index];
			int key;
			switch (index % 5) {
				case 0:
					key = 79;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 95;
					break;
			}
			chars[index] = (char) (c ^ key);
		}
		decoded[2] = new String(chars).intern();
		strings = decoded;
	}
}
