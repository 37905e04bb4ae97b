/*
 * HTTP exit-point interceptor whose only entry work is writing a correlation header into the
 * outgoing request found in the intercepted method's arguments. createExitCall locates that
 * request through TransactionReflector.readArgField and turns it into HttpExitCallInfo with
 * TransactionReflector.buildInfo. Exit tracking is on, entry capture is on and exit capture is
 * off; captureExitCallState is empty. The name, description, debug text and logger name are set
 * once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

public class SprayExitPointInterceptor extends AbstractHttpInterceptor {

	private static final Logger log;
	private static final String name;
	private static final int interceptorId;
	private static final String description;
	private static final String debugMessage;

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Unlike the Akka decorator, exit-call tracking is on here for every record.
	 */
	@Override
	protected boolean requiresExitCallTracking(TransactionRecord txRecord) {
		return true;
	}

	@Override
	protected boolean shouldCaptureEntry(int flags) {
		return true;
	}

	@Override
	protected boolean shouldCaptureExit(int flags) {
		return false;
	}

	@Override
	protected boolean isTrackingEnabled() {
		return true;
	}

	@Override
	protected HttpExitCallInfo createExitCall(Object invokedObject, String className,
			String methodName, Object[] methodParams) {
		// If the request cannot be read from the parameters, the call is logged and no exit-call
		// info is produced.
		Object httpRequestObject = TransactionReflector.readArgField(log, methodParams);
		if(httpRequestObject == null) {
			log.debug(debugMessage);
			return null;
		}
		else {
			return TransactionReflector.buildInfo(log, httpRequestObject);
		}
	}

	@Override
	protected void captureEntryState(Object invokedObject, String className,
			String methodName, Object[] methodParams, Throwable throwable,
			Object returnValue, TransactionContext5 tx, int flags) {
		// The request is looked up again from the parameters, not taken from createExitCall,
		// because the two hooks share no state.
		Object httpRequestObject = TransactionReflector.readArgField(log, methodParams);
		// the correlation header of the exit call being made; outside a transaction, the header that says so
		String nameValue = tx != null && tx.getRecord() != null ? TransactionDefinitionSet.buildHeader(tx, tx.getRecord())
				: TransactionDefinitionSet.getNoCorrelationHeader();
		TransactionReflector.applyField(log, httpRequestObject, nameValue);
	}

	/**
	 * Nothing is added to the snapshot exit call for this interceptor.
	 */
	@Override
	protected void captureExitCallState(TransactionRecord txRecord, Object invokedObject, String className, String methodName,
				Object[] methodParams, Throwable throwable, Object returnValue, SnapshotExitCall exitCall) {
	}

    static {
        debugMessage = decode(toChars(""));
        name = decode(toChars(""));
        description = decode(toChars(""));
        log = Logger.getLogger(decode(toChars("")));
        // The id is this class's position in the registry's Id enum.
        interceptorId = FastInterceptorClassRegistry.Id.SprayExitPointInterceptor.ordinal();
    }

    /**
     * Only a one-character input gets this extra XOR before decode runs.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x47;
        }
        return chars;
    }

    /**
     * Each character is XORed with one of five keys chosen by its index mod 5; for example, index
     * 3 uses key 14. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
