/*
 * Records an asynchronous hand-off from the current transaction when an instrumented method
 * begins. If the thread has a transaction without a record, it builds a header for a custom async
 * exit point and stores an exit-call context under the key from resolveIdentifier. It then
 * attaches either a snapshot exit call or plain exit-call info. The context is registered with the
 * monitor before any snapshot entry is built, so it stays registered even when recording is
 * skipped and its snapshot exit call is left null. Subclasses can change the key through
 * resolveIdentifier and turn recording off through isActive.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class EntryInterceptor2 extends AbstractBciInterceptor {
	private static final String[] strings;
	public static final String name;
	public static final String description;
	/**
	 * The id is the ordinal of a registry enum constant, so it follows that enum's declaration
	 * order.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.ForkingThreadInstanceTrackerInterceptor
			.ordinal();
	private static final Logger logger;

	public Object onMethodBeginTracked(Object self, String className, String methodName, 
			Object[] parameterValues, int probeIndex) {
		if (self == null || !isActive()) {
			return null;
		} else {
			String fullClassName = self.getClass().getName();
			// Only calls where the runtime class exactly matches the instrumented class name go
			// on; a subclass instance running an inherited method returns early.
			if (!fullClassName.equals(className)) {
				return null;
			} else {
				TransactionContext5 tthis = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
				if (logger.isDebugEnabled()) {
					logger.debug(strings[5] + className + "" + methodName + 
							strings[7] + tthis + strings[4] + className);
				}

				// Only a transaction with no record yet gets a hand-off. A null transaction, or
				// one that already holds a record, falls to the else branch, which only logs.
				if (tthis != null && tthis.getRecord() == null) {
					tthis.prepareExitCall();
					String detailString = com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet.buildHeader(tthis,
							TransactionExitPointType.CUSTOM_ASYNC,
							TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getComponentIDString(), 
							tthis.getExitCallCount(), true, false);
					// The hand-off is tied to the parent business transaction when one exists, and
					// otherwise to the transaction's own business transaction.
					ExitCallContext2 exitCallContext = new ExitCallContext2(
							detailString, tthis.getParentBusinessTransaction() == null ? tthis.getBusinessTransaction() : tthis
									.getParentBusinessTransaction(), null);
					ExitCallContext2 oldContext = TransactionMonitorService3.getTransactionMonitor().registerExitCallContext(resolveIdentifier(self, parameterValues), 
							exitCallContext);
					// If a context was already registered under the same key, its exit-call info
					// and snapshot exit call carry over to the new one. Unless the flow flag is
					// set, the method stops here and keeps those carried values.
					if (oldContext != null) {
						exitCallContext.setExitCallInfo(oldContext.getExitCallInfo());
						exitCallContext.setSnapshotExitCall(oldContext.getSnapshotExitCall());
						if (!AgentFlags.flowFlag) {
							return null;
						}
					}

					SnapshotExitCall sec = null;

					// Details are captured when the transaction is taking a snapshot or its
					// business transaction is not excluded by policy. The exit-call type comes
					// from the first binding of the interceptor registered at probeIndex.
					if (tthis.hasSnapshot() || !TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isExcluded(tthis.getBusinessTransaction().getId())) {
						String callDetails = CallArgumentCapture
								.resolveTransactionName(self, className,methodName, 
										parameterValues, (ExitCallType) TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry().getInterceptor(probeIndex).getBindings()[0].getHandle(), true);

						// The correlation string is the sequence id followed by the exit-call
						// count; for example, id "42" with count 3 gives "423", and with no
						// sequence id it is just "3".
						String logCorrelationStr = tthis.getSequenceId() != null ? tthis.getSequenceId() + "" 
								+ tthis.getExitCallCount() : String.valueOf(tthis.getExitCallCount());
								sec = recordExitCall(tthis, callDetails, logCorrelationStr);						
					}

					exitCallContext.setSnapshotExitCall(sec);
				} else {
					if (logger.isDebugEnabled() && tthis != null && tthis.getRecord() != null) {
						logger.info(strings[6] + tthis.getRecord());
					}

				}
			}
		}
		return null;
	}

	/**
	 * Inside a snapshot, it appends and returns a new snapshot exit call while the exit-call count
	 * is below the service maximum. The first time the limit is reached it warns once and marks
	 * the transaction, and later calls return null. With no snapshot, or after that warning when
	 * the flow flag is set, it adds plain exit-call info if the business transaction is not
	 * excluded, and returns null.
	 */
	private SnapshotExitCall recordExitCall(TransactionContext5 tthis, String callDetails, String logCorrelationStr) {
		if (tthis.hasSnapshot()) {
			if (tthis.getExitCallCount() < TransactionMonitorService3.getMaxExitCalls()) {
				SnapshotExitCall sec = buildSnapshotExitCall(callDetails, logCorrelationStr);
				tthis.getSnapshot().incrementExitCallCount();
				tthis.getSnapshot().appendExitCall(sec);

				return sec;
			} else if (!tthis.isExitCallLimitWarned()) {
				logger.warn(strings[2] 
				                    + TransactionMonitorService3.getMaxExitCalls() + strings[3]);
				tthis.setExitCallLimitWarned(true);

				if (!AgentFlags.flowFlag) {
					return null;
				}
			} else {
				return null;
			}

		}
		if (!TransactionMonitorService3.getTransactionMonitor().getTransactionPolicy().isExcluded(tthis.getBusinessTransaction().getId())) {
			tthis.addExitCallInfo(buildExitCallInfo(logCorrelationStr));
		}
		return null;
	}

	private SnapshotExitCall buildSnapshotExitCall(String callDetails, String logCorrelationStr) {
		SnapshotExitCall sec;
		sec = new SnapshotExitCall();
		// The timestamp marks the start of the hand-off. The entry is flagged as custom activity
		// and targets this agent's own component id.
		sec.setBase(System.currentTimeMillis());
		sec.setExitPointName(strings[1]);
		sec.setDetailString(strings[0]);
		sec.setToComponentId(String.valueOf(TransactionMonitorService3.getComponentId()));
		sec.setSnapshotSequenceCounter(logCorrelationStr);
		sec.setCustomActivity(true);
		return sec;
	}

	/**
	 * Carries the same detail, component id and correlation fields as the snapshot entry, but has
	 * no exit point name and no timestamp; it is used when no snapshot entry is made.
	 */
	private TransactionRecord buildExitCallInfo(String logCorrelationStr) {
		TransactionRecord tci = new TransactionRecord();
		tci.setDetail(strings[0]);
		tci.setToComponentId(String.valueOf(TransactionMonitorService3.getComponentId()));
		tci.setSnapshotSequenceCounter(logCorrelationStr);
		tci.setCustomActivity(true);
		return tci;
	}

	public void onMethodEndTracked(Object self, Object resValue, String className, 
			String methodName, Object[] parameterValues, Throwable throwable, Object returnValue,
			int probeIndex) {
		// The hand-off is recorded entirely at method begin.
		;
	}

	/** The object the hand-off is keyed by, which the continuing interceptor looks up again: the invoked object. */
	public Object resolveIdentifier(Object self, Object[] params) {
		return self;
	}

	/** Whether the interceptor records hand-offs. */
	protected boolean isActive() {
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

	public int getPriority() {
		return 5000;
	}

	/**
	 * Parameters are needed because both resolveIdentifier and the argument capture receive them.
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}
	static {
		// Fills name, description, the eight message slots and the logger category through
		// decodeChars and then decode; strings is assigned only after every slot has been filled.
		String[] values = new String[8];
		name = decode(decodeChars(""));
		description = decode(decodeChars(""));
		values[0] = decode(decodeChars(""));
		values[1] = decode(decodeChars(""));
		values[2] = decode(decodeChars(""));
		values[3] = decode(decodeChars(""));
		values[4] = decode(decodeChars(""));
		values[5] = decode(decodeChars(""));
		values[6] = decode(decodeChars(""));
		values[7] = decode(decodeChars(""));
		strings = values;
		logger = Logger.getLogger(decode(decodeChars("")));
	}
	/**
	 * XORs each character in place with a key chosen by index modulo 5 from a fixed five-value
	 * cycle, then interns the result.
	 */
	private static String decode(char[] chars) {
		int len = chars.length;
		int limit = len;

		for (int ix = 0; limit > ix; ++ix) {
			chars[ix] ^= 
				  ix % 5 == 0 ? 4 : 
					  ix % 5 == 1 ? 125 :
								  ix % 5 == 2 ? 46 :
									  ix % 5 == 3 ? 1 : 4;
			limit = len;
		}

		return (new String(chars)).intern();
	}

	/**
	 * A single-character input is XORed with 4 here before decode applies its own key, so
	 * one-character strings are transformed twice; longer inputs pass through unchanged.
	 */
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 4;
		}
		return chars;
	}
}
