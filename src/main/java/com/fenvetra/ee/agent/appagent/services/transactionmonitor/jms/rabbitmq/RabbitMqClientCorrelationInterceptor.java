/*
 * Works only at method entry, attaching an outgoing correlation header to the call's first
 * argument and dropping that association when the tracked method ends. On entry it reads a
 * configuration property. When that property parses as true, it returns at once. Otherwise it
 * builds the header from the active transaction context, or takes the no-correlation header when
 * there is none, and binds the header in a per-instance sessionTracker. onMethodEndTracked
 * releases the same first argument before delegating to the superclass. Exit capture and exit-call
 * tracking are switched off, and both factory methods return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class RabbitMqClientCorrelationInterceptor extends AbstractExitPointInterceptor {

	/**
	 * Name of the configuration property read on every entry; it is assigned once in the static
	 * block.
	 */
	private static final String configKey;

	/**
	 * One tracker per interceptor instance, keyed by the first call argument: captureEntryState
	 * binds into it and onMethodEndTracked releases from it.
	 */
	private final SessionTracker sessionTracker = new SessionTracker();
	private static int interceptorId;
	private static final String name;
	private static final Logger logger;

	@Override
	public String getDescription() {
		return RabbitMqClientCorrelationInterceptor.name;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.JMS;
	}

	@Override
	public int getInterceptorId() {
		return RabbitMqClientCorrelationInterceptor.interceptorId;
	}

	@Override
	public String getName() {
		return RabbitMqClientCorrelationInterceptor.name;
	}

	@Override
	protected void captureEntryState(final Object invokedObject, final String className, final String methodName, final Object[] methodArguments,
			final Throwable throwable, final Object currentReturn, final TransactionContext5 transactionContext, final int interceptorId) {
		final TransactionMonitorService3 instance = TransactionMonitorService3.getInstance();
		// False is the fallback passed to StringUtils.parseBoolean; a true result skips binding
		// entirely.
		final boolean enabled = StringUtils.parseBoolean(instance.getTransactionMonitor().getConfiguration().getProperties().get(RabbitMqClientCorrelationInterceptor.configKey), false);
		if (enabled) {
			return;
		}

		// Without a transaction context there is no record to build from, so the shared
		// no-correlation header is bound instead.
		final String outgoingCorrelationHeader = (transactionContext != null) ? TransactionDefinitionSet.buildHeader(transactionContext, transactionContext
				.getRecord()) : TransactionDefinitionSet.getNoCorrelationHeader();
		// The call must have at least one argument, or indexing throws
		// ArrayIndexOutOfBoundsException.
		final Object target = methodArguments[0];
		this.sessionTracker.bind(target, outgoingCorrelationHeader);
	}

	@Override
	protected void captureExitCallState(final TransactionRecord transactionState, final Object invokedObject, final String className, final String methodName,
			final Object[] methodArguments, final Throwable throwable, final Object currentReturn, final SnapshotExitCall snapshotExitCall) {
	}

	@Override
	protected ExitCallBackendInfo createExitCallHandler(final Object invokedObject, final String className, final String methodName, final Object[] methodArguments,
			final Throwable matchedCatchBlock, final Object exceptionObject, final ExitCallFrame exitFrame, final TransactionRecord exitCallRecord) {
		// This interceptor supplies no exit call handler.
		return null;
	}

	@Override
	protected TransactionRecord createExitCallState(final TransactionContext3 transactionContext, final AbstractExitPointInterceptor parentInterceptor,
			final Object invokedObject, final String className, final String methodName, final Object[] methodArguments, final int interceptorId) {
		// No exit call record is created, which matches the false returns from the tracking checks
		// below.
		return null;
	}

	@Override
	protected boolean requiresExitCallTracking(final TransactionRecord exitCallRecord) {
		return false;
	}

	@Override
	protected boolean shouldCaptureEntry(final int interceptorId) {
		return true;
	}

	@Override
	protected boolean shouldCaptureExit(final int interceptorId) {
		return false;
	}

	@Override
	protected boolean shouldTrackExitCall() {
		return false;
	}

	@Override
	public void onMethodEndTracked(final Object invokedObject, final Object currentReturn, final String className, final String methodName,
			final Object[] methodArguments, final Throwable throwable, final Object trackedContext, final int interceptorId) {
		// Release runs before the superclass call, so the association is already gone even if the
		// superclass work throws.
		this.sessionTracker.release(methodArguments[0]);
		super.onMethodEndTracked(invokedObject, currentReturn, className, methodName, methodArguments, throwable, trackedContext, interceptorId);
	}

	static {
		// Each constant is XOR-decoded with a key chosen by the character position modulo 5
		char[] config_array = "".toCharArray();
		// For example, index 8 gives 8 % 5 = 3, so mask 58.
		for (int i = 0; i < config_array.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 3;
					break;
				case 1:
					mask = 91;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 58;
					break;
				default:
					mask = 100;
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
					mask = 3;
					break;
				case 1:
					mask = 91;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 58;
					break;
				default:
					mask = 100;
					break;
			}
			name_array[i] = (char) (name_array[i] ^ mask);
		}
		name = new String(name_array).intern();
		// The id is the enum ordinal, so it changes if the constants of
		// FastInterceptorClassRegistry.Id are reordered.
		interceptorId = FastInterceptorClassRegistry.Id.RabbitMqClientCorrelationInterceptor.ordinal();
		// The logger is named after name, so name must be assigned before this line.
		logger = Logger.getLogger(RabbitMqClientCorrelationInterceptor.name);
	}
}
