/*
 * Reads a message string from an arbitrary object by reflection. readMessage invokes one named
 * method and returns null when reflection fails. readMessageCached first tries a list of method
 * names and then a field. It records in the shared static stateCache which way worked for each
 * class, so later calls for that class go straight to that way.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Map;

public class ReflectiveMessageReader {

	private static final Logger logger = Logger.getLogger(new String("".toCharArray().clone()).intern());
	private static final java.lang.String fieldName;
	private static final java.lang.String methodName;
	private static final String[] methodNames;
	/**
	 * Maps each class seen to the outcome of probing it: METHOD, FIELD or ERROR.
	 */
	private static Map<Class, AbstractInterceptor.State> stateCache;
	private static final java.lang.String[] decodedStrings;
	
	static {
		String[] strings = new String[4];
		strings[3] = new String("".toCharArray().clone()).intern();
		strings[2] = new String("".toCharArray().clone()).intern();
		strings[1] = new String("".toCharArray().clone()).intern();
		strings[0] = new String("".toCharArray().clone()).intern();
		decodedStrings = strings;
	}

	static {
		fieldName = new String("".toCharArray().clone()).intern();
		methodName = new String("".toCharArray().clone()).intern();
		// invokeFirst tries these names in this order, so methodName is the fallback.
		methodNames = new String[]{new String("".toCharArray().clone()).intern(), methodName};
		stateCache = new InterceptorStateCache();
	}

	// Reads the message through the named method; returns null if that fails.
	static String readMessage(Object obj) {
		try {
			return (String)ReflectionUtil.invokeMethod(obj, methodName);
		}
catch(ReflectionException2 e) {
			// Suppressed exceptions are not logged, but null is returned either way.
			if(!e.isSuppressed()) {
				AbstractInterceptor.logger.error(decodedStrings[3] + String.valueOf(obj), e);
			}
			return null;
		}
	}

	// Remembers per class whether the message is read by method or by field.
	static String readMessageCached(Object errorMessageProvider) {
		Class c = errorMessageProvider.getClass();
		AbstractInterceptor.State state = stateCache.get(c);
		// On the first call for a class, reading by method is tried before reading by field, and
		// the first success fixes the state.
		if (state == null) {
			try {
				String message = readByMethod(errorMessageProvider);
				stateCache.put(c, AbstractInterceptor.State.METHOD);
				return message;
			}
catch(ReflectionException2 e) {
				// fall back to reading the field
			}

			try {
				String message = readByField(errorMessageProvider);
				stateCache.put(c, AbstractInterceptor.State.FIELD);
				return message;
			}
catch(ReflectionException2 e1) {
				// Both ways failed, so the class is marked ERROR and later calls skip reflection
				// for it.
				stateCache.put(c, AbstractInterceptor.State.ERROR);
				logger.error(decodedStrings[0] + c.getName());
				return null;
			}

		}
		else {
			try {
				// An ERROR state matches no case and reaches the final return null without
				// logging.
				switch(state) {
					case METHOD:
						return readByMethod(errorMessageProvider);
					case FIELD:
						return readByField(errorMessageProvider);
				}
			}
catch(ReflectionException2 ex) {
				logger.error(decodedStrings[1] + state + decodedStrings[2] + c.getName() + "", ex);

				// A class whose recorded way stops working is switched to ERROR, so all its later
				// calls return null.
				stateCache.put(c, AbstractInterceptor.State.ERROR);
				return null;
			}
		}

		return null;
	}




	private static String readByMethod(Object errorMessageProvider) throws ReflectionException2 {
		return (String) ReflectionUtil.invokeFirst(errorMessageProvider, methodNames);
	}

	private static String readByField(Object errorMessageProvider) throws ReflectionException2 {
		return (String) ReflectionUtil.getFieldValue(errorMessageProvider, fieldName);
	}

	static Logger getLogger() {
		return logger;
	}
}
