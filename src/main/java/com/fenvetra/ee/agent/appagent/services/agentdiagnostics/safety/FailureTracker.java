/*
 * Records, for each class name, the set of method ordinals whose instrumentation failed, and
 * starts a periodic report the first time a failure is recorded or a class is tracked.
 * recordFailure adds the ordinal to that class's concurrent set and sends an agent diagnostic
 * event through DiagnosticEventSender when the ordinal was already present. The shared counts map
 * is handed to a ReportTask that runs every PERIOD seconds and calls back registerListener, which
 * registers one ValueFormatter for each tracked class name with the interceptor registry. The
 * scheduled flag, read and set under this object's monitor, stops scheduleReporting from running
 * again until stopScheduling clears it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NamedCallSite;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

/**
 * Tracks classes whose instrumentation failed and periodically hands them
 * to the report task.
 */
class FailureTracker implements DiagnosticSink {

	private static final Logger logger = Logger.getLogger(xorDecode(xorChars("")));
	// reporting period in seconds
	private static final int PERIOD = 10;	
	/**
	 * Shared by reference with the ReportTask, so untrack, stop and new failures are all seen by
	 * the next report run.
	 */
	private ActiveRequestMap<String, ConcurrentSet<Integer>> counts;
	private volatile boolean scheduled;

	private ScheduledTask future;

	private DiagnosticEventSender sender;

	private static final String[] messages = {
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars(""))
	};

	FailureTracker() {
		scheduled = false;
		counts = new ActiveRequestMap<String, ConcurrentSet<Integer>>();
		sender = new DiagnosticEventSender();
	}

	ScheduledTask getFuture() {
		return future;
	}

	public ActiveRequestMap<String, ConcurrentSet<Integer>> getCounts() {
		return counts;
	}

	void recordFailure(String className, String methodName, String methodSig,
			int ordinal) {
		if (className == null) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(messages[0] + className + messages[1]);
		}

		ConcurrentSet<Integer> tracker = counts.get(className);

		// putIfAbsent settles a race between threads that both saw no set: the loser drops its new
		// set and uses the winner's, so every ordinal lands in the one set stored in the map.
		if (tracker == null) {
			ConcurrentSet<Integer> l = new ConcurrentSet<Integer>();
			ConcurrentSet<Integer> prev = counts.putIfAbsent(className, l);
			tracker = prev == null ? l : prev;
		}

		// add returns false only when the ordinal is already in the set. So the event fires on the
		// second and later failures of an ordinal, never the first: ordinal 7 failing twice for
		// class A sends one event, and three times sends two.
		if (!tracker.add(ordinal)) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[2] + className + "" + ordinal + "");
			}
			sender.sendDiagnosticEvent(className, methodName, methodSig);
		}

		// Check and set happen together under the lock, so two threads recording their first
		// failure at once schedule only one task.
		synchronized (this) {
			if (!scheduled) {
				scheduleReporting();
				scheduled = true;
			}
		}

	}

	void track(String... classNames) {
		boolean DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE = AgentFlags.CONTROL_FLAG;

		if (classNames == null || classNames.length == 0) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(messages[0] + CollectionUtils2.toDisplayString((Object) classNames) + messages[1]);
		}

		for (String className : classNames) {
			if (className == null && !DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE) {
				continue;
			}

			if (!counts.containsKey(className)) {
				ConcurrentSet<Integer> client = new ConcurrentSet<Integer>();
				ConcurrentSet<Integer> prev = counts.putIfAbsent(className, client);
				client = prev == null ? client : prev;
				// Integer.MAX_VALUE seeds a newly tracked class. add fails only when another
				// thread's set won the putIfAbsent and already held the marker, and that case is
				// just logged.
				if (!client.add(Integer.MAX_VALUE)) {
					logger.info(messages[4] + className + messages[3]);
				}
			}

			if (DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE) {
				break;
			}
		}

		synchronized (this) {
			if (!scheduled) {
				scheduleReporting();
				scheduled = true;
			}
		}
		return;
	}

	/**
	 * Schedules the periodic report task
	 */
	private void scheduleReporting() {
		ReportTask task = new ReportTask(counts, this);

		logger.info(messages[5]);
		// The first run comes PERIOD seconds after scheduling, then one every PERIOD seconds.
		future = getScheduler().scheduleAtFixedRate(task, PERIOD, PERIOD,
				AgentTimeUnit.SECONDS);
	}
	
	protected EnvironmentInfo getScheduler() {
	    return AgentConfiguration.getScheduler();
	}


	protected synchronized void registerListener(
			ActiveRequestMap<String, ConcurrentSet<Integer>> counts)
			throws InstrumentationException {
		ValueFormatter listener = new ValueFormatter(counts, this);
		// The keys are copied into an array before the loop. One listener is shared by every
		// registration made in this call.
		String[] array = counts.keySet().toArray(new String[counts.size()]);
		InterceptorRegistry registry = SafetyHandler.getBciRegistry().getInterceptorRegistry();
		for (String className : array) {
			registry.register(new BciContext(new NamedCallSite(className), listener));
		}
	}

	/**
	 * stop scheduled failure tracking
	 */
	public synchronized void stopScheduling() {
		if (future != null) {
			// cancel(false) lets a report already running finish. Clearing scheduled means the
			// next recordFailure or track schedules a new task.
			future.cancel(false);
		}
		scheduled = false;
	}

	/**
	 * untrack a class associated with name
	 *
	 * @param className
	 */
	public void untrack(String className) {
		// Once every class is removed, the next report run finds the map empty and stops the
		// scheduling.
		counts.remove(className);
	}

	public void stop() {
		stopScheduling();
		if (counts != null) {
			counts.clear();
		}
	}

	public void release() {

	}

	private static String xorDecode(char[] chars) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < chars.length; index++) {
			char key;
			switch (index % 5) {
				case 0: key = 'l'; break;
				case 1: key = '5'; break;
				case 2: key = '\u0010'; break;
				case 3: key = '/'; break;
				default: key = '\n'; break;
			}
			builder.append((char) (chars[index] ^ key));
		}
		return builder.toString().intern();
	}

	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '\n';
		}
		return chars;
	}
}
