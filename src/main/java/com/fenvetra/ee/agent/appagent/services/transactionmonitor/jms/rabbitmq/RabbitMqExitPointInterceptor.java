/*
 * Tracks a broker exit call around the intercepted method, with exit-call tracking on and both
 * entry and exit capture off. createExitCallState reads a configuration property. When it parses
 * as true, no record is created. Otherwise the method calls SessionTracker.reset and builds a
 * RabbitMqExitCallRecord from the invoked object and the full argument array.
 * createExitCallHandler returns the RabbitMqExitCallProcessor singleton, the same one
 * RabbitMqConfigurableService configures with discovery rules. captureExitCallState joins the
 * first two arguments into the snapshot's detail string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

/**
 * Exit point interceptor that tracks the exit call and records the first two call arguments as its detail string.
 */
public class RabbitMqExitPointInterceptor extends AbstractExitPointInterceptor {

	/**
	 * Read on every createExitCallState; a true value suppresses the record.
	 */
	private static final String configKey;

	private static final String name;

	private static final Logger logger;

	private static final int interceptorId;

	static {
		// Each constant is XOR-decoded with a key chosen by the character position modulo 5
		char[] config_array = "".toCharArray();
		// For example, index 9 gives 9 % 5 = 4, so the default mask 114.
		for (int i = 0; i < config_array.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 21;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 96;
					break;
				default:
					mask = 114;
					break;
			}
			config_array[i] = (char) (config_array[i] ^ mask);
		}
		configKey = new String(config_array).intern();

		char[] name_array = "".toCharArray();
		for (int i = 0; i < name_array.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 21;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 96;
					break;
				default:
					mask = 114;
					break;
			}
			name_array[i] = (char) (name_array[i] ^ mask);
		}
		name = new String(name_array).intern();
		// The logger is named after name, so name must be assigned first.
		logger = Logger.getLogger(RabbitMqExitPointInterceptor.name);
		// The ordinal changes if the constants of FastInterceptorClassRegistry.Id are reordered.
		interceptorId = FastInterceptorClassRegistry.Id.RabbitMqExitPointInterceptor.ordinal();
	}

	@Override
	public String getDescription() {
		return RabbitMqExitPointInterceptor.name;
	}

	@Override
	protected boolean shouldTrackExitCall() {
		return true;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.JMS;
	}

	@Override
	protected void captureEntryState(final Object invokedObject, final String className, final String methodName, final Object[] methodArguments,
			final Throwable throwable, final Object currentReturn, final TransactionContext5 transactionContext, final int interceptorId) {
	}

	@Override
	protected boolean shouldCaptureEntry(final int interceptorId) {
		return false;
	}

	@Override
	protected void captureExitCallState(final TransactionRecord transactionState, final Object invokedObject, final String className, final String methodName,
			final Object[] methodArguments, final Throwable throwable, final Object currentReturn, final SnapshotExitCall snapshotExitCall) {
		final StringBuilder sb = new StringBuilder();
		// Each argument is appended only when non-null, so a null first argument leaves only the
		// second; the array must hold at least two elements or indexing throws.
		if (methodArguments[0] != null) {
			sb.append(methodArguments[0]).append("");
		}
		if (methodArguments[1] != null) {
			sb.append(String.valueOf(methodArguments[1]));
		}
		snapshotExitCall.setDetailString(sb.toString());
	}

	@Override
	protected boolean shouldCaptureExit(final int n) {
		return false;
	}

	@Override
	protected ExitCallBackendInfo createExitCallHandler(final Object invokedObject, final String className, final String methodName,
			final Object[] methodArguments, final Throwable matchedCatchBlock, final Object exceptionObject, final ExitCallFrame exitFrame,
			final TransactionRecord exitCallRecord) {
		// Every call gets the same processor instance.
		return RabbitMqExitCallProcessor.getInstance();
	}

	@Override
	public int getInterceptorId() {
		return RabbitMqExitPointInterceptor.interceptorId;
	}

	@Override
	public String getName() {
		return RabbitMqExitPointInterceptor.name;
	}

	@Override
	protected TransactionRecord createExitCallState(final TransactionContext3 transactionContext, final AbstractExitPointInterceptor parentInterceptor,
			final Object invokedObject, final String className, final String methodName, final Object[] methodArguments, final int interceptorId) {
		final TransactionMonitorService3 instance = TransactionMonitorService3.getInstance();
		// False is the fallback passed to StringUtils.parseBoolean.
		final boolean enabled = StringUtils.parseBoolean(instance.getTransactionMonitor().getConfiguration().getProperties().get(RabbitMqExitPointInterceptor.configKey), false);

		if (enabled) {
			// A null record means no exit call state exists for this invocation.
			return null;
		}

		// The static reset runs before the record is built, on every call that is not suppressed.
		SessionTracker.reset();
		final Object channel = invokedObject;
		// The invoked object is passed as the channel, together with the full argument array.
		return new RabbitMqExitCallRecord(parentInterceptor, channel, methodArguments);
	}

	@Override
	protected boolean requiresExitCallTracking(final TransactionRecord exitCallRecord) {
		return true;
	}
}
