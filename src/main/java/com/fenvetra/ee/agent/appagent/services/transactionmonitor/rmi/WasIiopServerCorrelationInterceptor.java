/*
 * Reads a correlation header from an incoming IIOP request at method begin and hands it to the RMI
 * event sink. The first intercepted parameter is walked by reflection: a field is read from it, a
 * method is called on that field with the int 777, and a method on that result returns a byte
 * array, which becomes the header string. Every path returns null, so no begin state is kept, and
 * a failure is logged rather than passed to the intercepted code. When a context is found and
 * AgentFlags.branchFlag is set, it flips the shared AgentFlags.toggleFlag, which
 * WlsIiopServerCorrelationInterceptor reads in its end hook.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/** Custom interceptor for WebSphere IIOP transports.  Performs correlation using a special string attached as a context of the intercepted request.
 */
public class WasIiopServerCorrelationInterceptor extends AbstractBciInterceptor {
	private static final int interceptorId = 
			FastInterceptorClassRegistry.Id.WASIIOPServerCorrelationInterceptor.ordinal();
	
	private static Logger log = Logger.getLogger(decodeString(xorChars("")));
	private boolean debugEnabled;

	public WasIiopServerCorrelationInterceptor() {
            // Captured once per instance, so a later change of log level does not affect the debug
            // output of an existing instance.
            debugEnabled = log.isDebugEnabled();
	}
	
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// Required because the begin hook reads params[0].
		return true;
	}
	private static final String interceptorName = decodeString(xorChars(""));
	private static final  String interceptorDescription = decodeString(xorChars(""));
	/**
	 * A single primitive int type, matching the Integer argument passed to the reflected call.
	 */
	private final static Class[] paramTypes = new Class[]{int.class};
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String classAsDottedString, String methodName,
			Object[] params, int origStateId) {
		// Read once on entry, so the decision after correlation uses the value seen at the start.
		boolean branchFlag = AgentFlags.branchFlag;
		
		Object parm = params[0];
        
		/* The correlation payload is read by reflection from a context slot of the first parameter.  */
		try {
			Object ctx = ReflectionUtil.getFieldValue(parm, stringTable[3]);
			Object anyObject = ReflectionUtil.invokeMethod(ctx, stringTable[2], paramTypes,
					new Object[]{Integer.valueOf(777)});
			if (anyObject != null) {
				Object cafeBabeContext = ReflectionUtil.invokeMethod(anyObject, stringTable[4]);
				// The reflected result must be a byte[]; any other type throws ClassCastException,
				// which the catch below logs.
				String correlationHeader = new String((byte[]) cafeBabeContext);
				// An empty header is not forwarded, but the branchFlag handling below still runs.
				if (StringUtils.isNotEmpty(correlationHeader)) {
					if (debugEnabled) log.debug(stringTable[5] + correlationHeader + "");
					RmiEventSink.getInstance().handleCorrelationHeader(correlationHeader);
				}
				// When branchFlag is false this return skips both the toggle and the trailing
				// debug message.
				if (!branchFlag) {
					return null;
				}
				AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
			}
			if (debugEnabled) log.debug(stringTable[1]);
			return null;
            } catch (Throwable t) {
                log.warn(stringTable[0] + MethodExecutionEnvironment.toString(invokedObject, classAsDottedString, methodName, params), t);
                return null;
            }

			
	}

	@Override
	public void onMethodEndTracked(Object beginState, Object invokedObject, String classAsDottedString, String methodName,
			Object[] params, Throwable thrown, Object returnValue, int origStateId) {
		// Fails fast if the engine ever delivers an end event to this begin-only interceptor.
		throw new IllegalStateException(stringTable[6]);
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
		String stringTable_decoded[] = new String[7];
		stringTable_decoded[0] = decodeString(xorChars(""));
		stringTable_decoded[1] = decodeString(xorChars(""));
		stringTable_decoded[2] = decodeString(xorChars(""));
		stringTable_decoded[3] = decodeString(xorChars(""));
		stringTable_decoded[4] = decodeString(xorChars(""));
		stringTable_decoded[5] = decodeString(xorChars(""));
		stringTable_decoded[6] = decodeString(xorChars("")); 
		stringTable = stringTable_decoded;
	}

	/**
	 * Only a one-char input has its char combined with 0x0F; other lengths pass through unchanged
	 * to decodeString.
	 */
	private static char[] xorChars(String encodedStr) {
		char[] chars = encodedStr.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ 0x0F);
		}
		return chars;
	}

	/**
	 * Same scheme as in the other classes of this package, but with its own five-char key.
	 */
	private static String decodeString(char[] chars) {
		char[] xorChars = new char[] {51, 48, 72, 29, 15};
		char[] buffer = chars;
		int m = xorChars.length; 
		int bl = buffer.length;
		for (int i = 0; i < bl; i++) {
			buffer[i] = (char)(buffer[i] ^ xorChars[(i % m)]);
		}
		return new String(buffer).intern();
	}
	 
}
