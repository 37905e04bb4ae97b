/*
 * Intercepts POJO method calls as activity markers. At method begin it starts a POJO business
 * transaction, stamps the caller trace entry with the start time and this interceptor as match
 * point, and returns a marker byte of 1. At method end it hands that marker back to the
 * PojoEntryPoint end handling, adding one extra call with bit 2 set when the current transaction
 * is an entry point. Name and description are strings set once when the class loads, and the
 * interceptor id comes from the boot interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.Clock;
import org.apache.log4j.Logger;

/**
 * POJO interceptor that begins a POJO business transaction and returns
 * an activity marker state.
 */
public class PojoActivityInterceptor extends PojoEntryPoint {

	private static final String interceptorName;
	private static final String interceptorDescription;
	private static final Logger log;
	private static final String[] strings;
	
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x71;
		}
		return chars;
	}
	/**
	 * The mask must stay declared above the static block: static initializers run in textual
	 * order, so decodeString would otherwise index a null array.
	 */
	private static final int[] mask = new int[] { 101, 12, 57, 51, 113 };
	static {
		interceptorName = decodeString(decodeChars(""));
		interceptorDescription = decodeString(decodeChars(""));
		strings = new String[] {decodeString(decodeChars("")),
								decodeString(decodeChars(""))
								};
		log = Logger.getLogger(decodeString(decodeChars("")));
	}
	
	/**
	 * @see PojoEntryPoint#onMethodBeginTracked(Object, String, String, Object[], int)
	 */
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] params, int currentSamplingCounter) {
		// Begin transaction
		if (log.isDebugEnabled()) {
			// The trace entry is fetched only inside the debug guard, so the extra lookups cost
			// nothing when debug logging is off.
			log.debug(strings[1] + TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry() + strings[0] + TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry().getSequenceNumber());
		}
		// Both the entry point type and the business transaction type are POJO, and no match rule
		// or name is passed in.
		TransactionMonitorService3.getTransactionMonitor().beginTransaction(TransactionEntryPointType.POJO,
						BusinessTransactionType.POJO, (IMatchPointRule) null, (String) null);
		TransactionContext4 entryContext = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
		// When no caller trace entry exists after beginning, start time and match point stay
		// unset, but the marker is still returned.
		if (entryContext != null) {
			entryContext.setStartTime(Clock.now());
			entryContext.setMatchPoint(this);
		}
		// Activity marker
		return toByte((byte) 1);
	}

	
	/**
	 * @see PojoEntryPoint#onMethodEndTracked(Object, Object, String, String, Object[], Throwable, Object, int)
	 */
	@Override
	public void onMethodEndTracked(Object preInterceptResult, Object invokedObject, String invokedClassName, String invokedMethodName, Object[] params, Throwable thrownDuringInvoke, Object returnValue, int currentSamplingCounter) {
		// If the current activity is an entry point, the call is also ended with the event-captured bit (2) set.
		final TransactionContext5 activity = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
		// The extra call needs a non-null marker, which is cast to Byte; with the begin marker 1
		// it passes 1 | 2 = 3. An entry point activity therefore reaches the superclass end
		// handling twice: first with 3, then with 1.
		if (null != activity && activity.isEntryPoint() && preInterceptResult != null) {
			super.onMethodEndTracked((byte) (((Byte) preInterceptResult).byteValue() | 2), invokedObject, invokedClassName, invokedMethodName, params, thrownDuringInvoke, returnValue, currentSamplingCounter);
		}
		// This call always runs with the unchanged marker, whether or not the extra call above
		// happened.
		super.onMethodEndTracked(preInterceptResult, invokedObject, invokedClassName, invokedMethodName, params, thrownDuringInvoke, returnValue, currentSamplingCounter);
	}

	/**
	 * @see PojoEntryPoint#getName()
	 */
	public String getName() {
		return interceptorName;
	}

	/**
	 * @see PojoEntryPoint#getDescription()
	 */
	public String getDescription() {
		return interceptorDescription;
	}

	/**
	 * @see PojoEntryPoint#getInterceptorId()
	 */
	public int getInterceptorId() {
		// The id is read from the boot registry on each call rather than kept in this class.
		return FastInterceptorClassRegistryBoot.getActivityMarkerInterceptorId();
	}

}
