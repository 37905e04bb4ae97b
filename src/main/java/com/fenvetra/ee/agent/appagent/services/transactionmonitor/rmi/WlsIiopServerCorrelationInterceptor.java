/*
 * Reads a correlation header from a WebLogic IIOP request at method end, after the intercepted
 * call has run; the begin hook does nothing and shouldCallOnMethodEnd requests the end event. The
 * end hook calls a method on params[0], reads a field from that result, calls a method with the
 * int 777 on the field, and turns the byte array from the last object into a header for
 * RmiEventSink. It also reads AgentFlags.toggleCount on entry and, after the correlation block,
 * increments and stores it when AgentFlags.toggleFlag is set. It therefore shares both flags with
 * WasIiopServerCorrelationInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/** Custom interceptor for WebLogic IIOP.  Performs correlation using a special string attached as a context of the intercepted request.
 */
public class WlsIiopServerCorrelationInterceptor extends AbstractBciInterceptor {
	private static final int interceptorId = 
			FastInterceptorClassRegistry.Id.WLSIIOPServerCorrelationInterceptor.ordinal();
	
	private static Logger logger = Logger.getLogger(decodeString(xorChars("")));
	private static final String interceptorName = decodeString(xorChars(""));
	private static final String interceptorDescription = decodeString(xorChars(""));
	/**
	 * One argument array is shared by every call, so it must never be modified.
	 */
	private static final Object[] callArgs = new Object[]{Integer.valueOf(777)};
	
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String classAsDottedString, String methodName,
			Object[] params, int origStateId) {
		// No state is kept at begin; all the work happens in the end hook.
		return null;
	}
	
	

	@Override
	public void onMethodEndTracked(Object object, Object returnValue, String classAsDottedString, String methodName,
			Object[] params, Throwable thrown, Object methodBeginReturnValue, int origStateId) {
            
            // A local copy is taken before the correlation work. The final write stores this copy
            // plus one, so an update made by another thread in between is overwritten.
            int toggleCount = AgentFlags.toggleCount;
            // The labeled block lets the toggleCount == 0 case leave early, skipping the closing
            // debug message, while still reaching the flag update after the block.
            correlation: {
            try {
                
		// Log levels are read on each call, unlike the WebSphere interceptor, which caches them at
		// construction.
		boolean debugEnabled = logger.isDebugEnabled();
		boolean traceEnabled = logger.isTraceEnabled();
		Object parm = params[0];
		// Trace output is written at debug level, but only when trace is enabled.
		if (traceEnabled) logger.debug(stringTable[4] + parm + stringTable[12] + parm.getClass().getName());
				
		/* The correlation payload is read by reflection from the request's context.  */
		Object ctx = ReflectionUtil.invokeMethod(parm, stringTable[0]);
		if (traceEnabled) logger.debug(stringTable[1] + ctx);
		Object connector = ReflectionUtil.getFieldValue(ctx, stringTable[6]);
		if (traceEnabled) logger.debug(stringTable[11] + connector);
		Object anyObject = ReflectionUtil.invokeMethod(connector, stringTable[5], ReflectionConstants.INT_PARAM_TYPES, callArgs);
		
		if (traceEnabled) logger.debug(stringTable[9] + anyObject);
		
		if (anyObject != null) {
			Object cafeBabeContext = ReflectionUtil.invokeMethod(anyObject, stringTable[10]);
			// A result that is not a byte[] throws ClassCastException, and a null result throws
			// NullPointerException; the catch below logs both.
			String correlationHeader = new String((byte[]) cafeBabeContext);
			if (debugEnabled) logger.debug(stringTable[7] + correlationHeader);
			if (correlationHeader != null) {
				if (debugEnabled) logger.debug(stringTable[3] + correlationHeader + "");
				RmiEventSink.getInstance().handleCorrelationHeader(correlationHeader);
			}
			// With the count still at zero, correlation ends here and the closing debug message is
			// skipped.
			if (toggleCount == 0) {
				break correlation;
			}
		}
		if (debugEnabled) logger.debug(stringTable[2]);
            } catch (Exception ex) {
               logger.warn(stringTable[8] + MethodExecutionEnvironment.toString(returnValue, classAsDottedString, methodName, params), ex);
            }
            }
            // Runs after every path through the block: success, early exit or caught exception.
            // For example, with toggleCount read as 2 and toggleFlag true, 3 is stored.
            if (AgentFlags.toggleFlag) {
               toggleCount++;
               AgentFlags.toggleCount = toggleCount;
            }
	}

	@Override
	public String getName() {
		return interceptorName;
	}

	@Override
	public String getDescription() {
		return interceptorDescription;
	}

	private final static String[] stringTable;
	static {
		String stringTable_decoded[] = new String[13];
		stringTable_decoded[0] = decodeString(xorChars("")); 
		stringTable_decoded[1] = decodeString(xorChars(""));
		stringTable_decoded[2] = decodeString(xorChars(""));
		stringTable_decoded[3] = decodeString(xorChars(""));
		stringTable_decoded[4] = decodeString(xorChars(""));
		stringTable_decoded[5] = decodeString(xorChars(""));
		stringTable_decoded[6] = decodeString(xorChars("")); 
		stringTable_decoded[7] = decodeString(xorChars(""));
		stringTable_decoded[8] = decodeString(xorChars(""));
		stringTable_decoded[9] = decodeString(xorChars(""));
		stringTable_decoded[10] = decodeString(xorChars(""));
		stringTable_decoded[11] = decodeString(xorChars(""));
		stringTable_decoded[12] = decodeString(xorChars(""));
		stringTable = stringTable_decoded;
	}

	/**
	 * Only a one-char input has its char combined with 0x01; other lengths are returned unchanged.
	 */
	private static char[] xorChars(String encodedStr) {
		char[] chars = encodedStr.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ 0x01);
		}
		return chars;
	}

	/**
	 * Same scheme as in the other classes of this package, but with its own five-char key.
	 */
	private static String decodeString(char[] chars) {
		char[] xorChars = new char[] {120, 55, 48, 45, 1};
		char[] buffer = chars;
		int m = xorChars.length; 
		int bl = buffer.length;
		for (int i = 0; i < bl; i++) {
			buffer[i] = (char)(buffer[i] ^ xorChars[(i % m)]);
		}
		return new String(buffer).intern();
	}
 

}
