/*
 * Attaches a correlation header to an outgoing RMI call on the client side before the call runs.
 * onMethodBeginTracked continues only when there is a current transaction whose record is an RMI
 * exit point. It then builds the header with TransactionDefinitionSet.buildHeader and passes it,
 * together with exitPointCode, to a two-argument method invoked by reflection on params[0].
 * Neither hook keeps state: begin returns null on every path and end does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

/**
 * Passes the correlation data from the client to the server by reflectively
 * invoking a method on the first argument of the intercepted call.
 */
public class WlsRmiClientCorrelationInterceptor extends AbstractBciInterceptor {
	private final static int interceptorId = FastInterceptorClassRegistry.Id.WLSRMIClientCorrelationInterceptor
			.ordinal();
	private final static Logger logger = Logger
			.getLogger(decodeString(xorChars("")));

	@Override
	public String getName() {
		// The name is read from the table at call time; the static initializer has filled it by
		// then.
		return stringTable[4]; 
	}

	@Override
	public String getDescription() {
		return interceptorDescription;
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	/**
	 * Sent as the int argument of the reflected call, ahead of the header.
	 */
	public final static int exitPointCode = 31;

	private final static String interceptorDescription = decodeString(xorChars(""));
	/**
	 * Integer.TYPE is the primitive int, so the method looked up on the target must take (int,
	 * Object).
	 */
	private final static Class[] paramTypes = new Class[] { Integer.TYPE,
			Object.class };

	@Override
	public Object onMethodBeginTracked(Object invokedObject,
			String classAsDottedString, String methodName, Object[] params,
			int origStateId) {
		TransactionContext5 ctx = TransactionMonitorService3
				.getTransactionMonitor().getCurrentTransaction();

		// must happen during a transaction;
		if (ctx == null) {
			return null;
		}

		// A missing record, or one for a different exit type, means this call is not tracked as an
		// RMI exit, so no header is attached.
		TransactionRecord existingExitCall = ctx.getRecord();
		if (existingExitCall == null
				|| existingExitCall.getExitPointType() != TransactionExitPointType.RMI) {
			return null;
		}

		Object targetObj = params[0];
		Object objContext = null;
		try {
			// The header depends on both the transaction context and its exit record.
			String correlationId = TransactionDefinitionSet.buildHeader(ctx,
					existingExitCall);
			objContext = correlationId;
			ReflectionUtil.invokeMethod(targetObj,
					stringTable[1], paramTypes,
					new Object[] { Integer.valueOf(exitPointCode),
							objContext });
			if (logger.isDebugEnabled()) {
				logger.debug(stringTable[0]
						+ objContext + stringTable[2]
						+ existingExitCall + "");
			}
		} catch (ReflectionException2 e) {
			// Suppressed reflection failures are dropped silently; any other is logged as an
			// error, and the call still proceeds without the header.
			if (!e.isSuppressed()) {
				logger.error(stringTable[3], e);
			}

		}

		return null;
	}

	@Override
	public void onMethodEndTracked(Object beginState, Object invokedObject,
			String classAsDottedString, String methodName, Object[] params,
			Throwable thrown, Object returnValue, int origStateId) {

		// no-op
	}
	
	private final static String[] stringTable;
	static {
		String stringTable_decoded[] = new String[5];
		stringTable_decoded[0] = decodeString(xorChars(""));
		stringTable_decoded[1] = decodeString(xorChars(""));
		stringTable_decoded[2] = decodeString(xorChars(""));
		stringTable_decoded[3] = decodeString(xorChars(""));
		stringTable_decoded[4] = decodeString(xorChars(""));
		stringTable = stringTable_decoded;
	}

	/**
	 * Only a one-char input has its char combined with 0x2E; other lengths pass through unchanged.
	 */
	private static char[] xorChars(String encodedStr) {
		char[] chars = encodedStr.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ 0x2E);
		}
		return chars;
	}

	/**
	 * Same scheme as in the other classes of this package, but with its own five-char key.
	 */
	private static String decodeString(char[] chars) {
		char[] xorChars = new char[] {105, 75, 64, 109, 46};
		char[] buffer = chars;
		int m = xorChars.length; 
		int bl = buffer.length;
		for (int i = 0; i < bl; i++) {
			buffer[i] = (char)(buffer[i] ^ xorChars[(i % m)]);
		}
		return new String(buffer).intern();
	}

}
