/*
 * Keeps two maps that link bytecode instrumentation to tracked classes. startCallSite registers a
 * BciContext for a call site with the interceptor registry and remembers its call type. When the
 * engine reports a processed class for that context, TrackerListener stores a CallInfo keyed by
 * the dotted class name. recordCall also fills that map directly, and isTracked and getCallInfo
 * read it. stopCallSite unregisters a context built the same way and drops its call type.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallSite;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

/**
 * Tracks method calls, e.g. if a call is executed.
 */
public class CallTracker {
	private final static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

	private static final String[] messages = {xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))};

	/**
	 * One listener is shared by every context this tracker builds, so contexts for the same site
	 * are built from the same pair of values.
	 */
	private final TrackerListener listener;

	private final InterceptorRegistry bciEngine;
	private final Instrumentation instrumentation;

	/**
	 * Keyed by registration context, so TrackerListener can find the call type to attach when a
	 * class matches.
	 */
	private final ActiveRequestMap<BciContext, CallType> callTypesByClass;
	private final ActiveRequestMap<String, CallInfo> callInfoByName;

	public CallTracker(InterceptorRegistry bciEngine, Instrumentation instrumentation) {
		this.bciEngine = bciEngine;
		this.instrumentation = instrumentation;

		this.listener = new TrackerListener(this);
		callTypesByClass = new ActiveRequestMap<BciContext, CallType>();
		callInfoByName = new ActiveRequestMap<String, CallInfo>();
	}


	public void startCallSite(CallSite site, CallType type) {
		BciContext context = new BciContext(site, listener);
		bciEngine.register(context);
		callTypesByClass.put(context, type);
	}


	public void stopCallSite(CallSite site) {
		// A fresh context is built instead of looking up the registered one, so unregistering and
		// removal depend on how BciContext compares contexts made from the same site and listener.
		BciContext context = new BciContext(site, listener);
		bciEngine.unregister(context);
		callTypesByClass.remove(context);
	}


	public boolean isTracked(String className) {
		return callInfoByName.containsKey(className);
	}


	/**
	 * Record the given signature for the given possible subject.
	 */
	public void recordCall(String className, CallType type, String fqn) {
		CallInfo info = callInfoByName.get(className);
		// The first sighting of a class stores its type and fqn and stops there.
		if (info == null) {
			callInfoByName.put(className, new CallInfo(type, fqn));
			if (logger.isDebugEnabled()) {
				logger.debug(messages[0] + className + messages[2] + fqn);
			}
			return;
		}

		// An existing entry is left alone once it is resolved or when its signature already
		// matches fqn; only a mismatch on an unresolved entry reaches setClassName.
		if (info.isResolved() || StringUtils.matches(info.getSignature(), fqn)) {
			return;
		}
	
		info.setClassName(className);
		if (logger.isDebugEnabled()) {
			logger.debug(messages[1] + className);
		}
	}


	public CallInfo getCallInfo(String className) {
		return callInfoByName.get(className);
	}

	// XOR-decodes an encoded string constant, first step
	private static char[] toXorChars(String s) {
		// A single-char input has its one char XORed with 0x64 before xorDecode applies the
		// positional keys; longer inputs pass through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x64;
		}
		return chars;
	}

	// XOR-decodes an encoded string constant, second step
	private static String xorDecode(char[] chars) {
		// Each char is XORed with a key picked by its index modulo 5.
		for (int ii = 0; ii < chars.length; ii++) {
			int key;
			switch (ii % 5) {
				case 0: key = 5; break;
				case 1: key = 17; break;
				case 2: key = 105; break;
				case 3: key = 77; break;
				default: key = 100; break;
			}
			chars[ii] = (char) (chars[ii] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Listens to classes matched by the BciEngine and instruments them for call tracking.
	 */
	private static class TrackerListener implements BciEventListener {
		final CallTracker tracker;

		private static final String message = xorDecode("");

		private TrackerListener(CallTracker tracker) {
			this.tracker = tracker;
		}
		
		public void pointProcessed(BciClassContext classContext, BciInstrumentationPoint point, BciTransformation transformation, BciContext ctx) {
		}
		
		public void classProcessed(BciClassContext classContext, BciContext ctx) {
			String className = classContext.getClassName();
			// A class reported for a context that has no recorded call type, for example after
			// stopCallSite removed it, is only logged.
			if (tracker.callTypesByClass.get(ctx) != null) {
				// Converts the slash-separated internal name to the dotted form used as the map
				// key, so a/b/C becomes a.b.C.
				className = className.replace('/', '.');
				CallType type = tracker.callTypesByClass.get(ctx);
				// Replaces any earlier entry for the class, including one made by recordCall, and
				// passes the class name as the second CallInfo argument.
				tracker.callInfoByName.put(className, new CallInfo(type, className));
			}
			else {
				logger.debug(message + className);
			}
		}

		// XOR-decodes an encoded string constant
		private static String xorDecode(String s) {
			char[] chars = s.toCharArray();
			for (int ii = 0; ii < chars.length; ii++) {
				int key;
				switch (ii % 5) {
					case 0: key = 92; break;
					case 1: key = 58; break;
					case 2: key = 64; break;
					case 3: key = 8; break;
					default: key = 112; break;
				}
				chars[ii] = (char) (chars[ii] ^ key);
			}
			return new String(chars).intern();
		}

	}
}
