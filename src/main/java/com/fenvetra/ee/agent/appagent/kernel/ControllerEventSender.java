/*
 * Sends one batch of agent events to the controller through the configuration channel and reports
 * whether the batch is finished with. send skips empty batches and stops early if the channel is
 * not initialized. Otherwise it builds an events request from the channel's host, port, machine ID
 * and node ID plus the batch contents, then hands it to dispatch, which reads the response and
 * logs the outcome. True comes back even when the controller reports an error; false comes only
 * before sending or when the transport fails. failureCount is the one piece of state kept between
 * calls.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigDumpLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.EventBatch;
import com.fenvetra.ee.agent.commonservices.EventSender;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugEventsEvent;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.EventsRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import org.apache.log4j.Logger;

public class ControllerEventSender implements EventSender {
	private IConfigurationChannel configChannel;
	/**
	 * Counts unreadable responses in a row; any readable response sets it back to zero.
	 */
	private int failureCount = 0;
	private static final Logger logger;
	private static final String[] messages;
	private static final int maxWarnings = 5;

	public ControllerEventSender(IConfigurationChannel channel) {
		this.configChannel = channel;
	}

	/**
	 * An empty batch returns true without touching the channel, and an uninitialized channel
	 * returns false before any request is built.
	 */
	public boolean send(EventBatch event) {
		if (!event.hasEvents()) {
			return true;
		} else if (!this.configChannel.isInitialized()) {
			return false;
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace(messages[9] + this.configChannel.getControllerHost() + messages[7]
						+ messages[8] + this.configChannel.getControllerPort() + "");
			}

			ConfigLogListener listener = new ConfigLogListener(logger);
			// Debug listeners see the batch before it is sent, so they observe it even when the
			// send later fails.
			if (AgentDebugEventSender.hasEventListeners) {
				AgentDebugEventSender.getInstance()
						.onEvent(new AgentDebugEventsEvent(messages[10], event));
			}

			// The same listener is passed to dispatch for reading the response, so request and
			// response log through one logger.
			EventsRequest postEventsRequest = KernelServices.getInstance().createEventsRequest(
					this.configChannel.getControllerHost(), this.configChannel.getControllerPort(),
					this.configChannel.getMachineID(), listener);
			postEventsRequest.setEvents(event.getEvents());
			postEventsRequest.setNodeId(this.configChannel.getNodeIDString());
			postEventsRequest.setSummaries(event.getSummaries());
			postEventsRequest.setCounts(event.getCounts());
			postEventsRequest.setMetadata(event.getMetadata());
			return this.dispatch(postEventsRequest, event, listener);
		}
	}

	/**
	 * Returns true whenever a response arrived, whether it parsed, was unreadable, reported
	 * isSuccess false or threw ControllerException while being read; only a transport error or
	 * failure returns false.
	 */
	private boolean dispatch(EventsRequest postEventsRequest, EventBatch event, AgentLogger listener) {
		ControllerResponse store = postEventsRequest.send();
		if (!store.isError() && !store.isFailed()) {
			try {
				EventsRequest responseObj = KernelServices.getInstance().readEventsResponse(store, listener);
				if (responseObj != null) {
					this.failureCount = 0;
					// The dump is logged before the success check, so it is written for failed
					// responses too.
					if (responseObj.isConfigDumpRequested()) {
						ConfigDumpLogger.logRequestPair(messages[0], postEventsRequest, responseObj);
					}

					if (!responseObj.isSuccess()) {
						logger.warn(messages[1] + responseObj.getErrorMessage());
						logger.warn(messages[6] + event.toString());
						return true;
					}

					if (logger.isDebugEnabled()) {
						logger.debug(messages[4] + event.getEvents() + "");
						return true;
					}
				} else if (this.failureCount++ < 5) {
					logger.warn(messages[2]);
				}
			} catch (ControllerException ex) {
				logger.warn(messages[3] + ex);
				logger.warn(messages[6] + event.toString());
			}

			return true;
		} else {
			// Retryable failures return false with no warning.
			if (!store.isRetryable()) {
				logger.warn(messages[5] + store.getErrorMessage());
			}

			return false;
		}
	}

	/**
	 * Also requires the agent to be enabled, which is stricter than the isInitialized check in
	 * send.
	 */
	public boolean isReady() {
		return this.configChannel.isInitializedAndAgentEnabled();
	}

	// First step of decoding a masked string constant.
	private static char[] toChars(String value) {
		// Only a one-character string has its single character XORed with a fixed value; empty and
		// longer strings pass through unchanged.
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5d;
		}
		return chars;
	}

	// Second step of decoding a masked string constant.
	private static String decode(char[] chars) {
		for (int index = 0; chars.length > index; ++index) {
			// The key repeats every five characters through index mod 5, and interning lets equal
			// texts share one instance.
			chars[index] ^= "`I>F]".charAt(index % 5);
		}
		return (new String(chars)).intern();
	}

	static {
		// The logger and the eleven message texts are built once at class load; send and dispatch
		// index messages from 0 to 10.
		logger = Logger.getLogger(decode(toChars("")));
		messages = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
	}
}
