package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.AgentEventService;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.EventSender;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Map;

public class CustomEventReporter implements EventPublisher {
	private int timeoutMillis = 60000;
	protected CommonServices eventManager;
	protected EventSender eventSink;
	private static final String[] messages = new String[]{decode(toChars("")), decode(toChars("")),
			decode(toChars(""))};
	private static Logger logger;

	public CustomEventReporter(IConfigurationChannel channel) {
		boolean guard;
		if (!AgentFlags.guardFlag) {
			guard = false;
		} else {
			guard = true;
		}

		String timeout = ConfigProperties.getProperty(messages[2]);
		if (timeout != null) {
			try {
				this.timeoutMillis = Integer.parseInt(timeout) * 1000;
			} catch (NumberFormatException ex) {
				logger.error(String.format(messages[0], messages[2], timeout));
			}
		}

		this.eventManager = new AgentEventService(new ConfigLogListener(logger), this.timeoutMillis,
				AgentConfiguration.getScheduler(), channel.getSkewHandler());
		this.eventSink = new ControllerEventSender(channel);
		if (logger.isDebugEnabled()) {
			logger.debug(messages[1] + this.timeoutMillis + "");
		}

		this.eventManager.registerSender(this.eventSink);
		if (AgentFlags.toggleFlag) {
			boolean toggled;
			if (!guard) {
				toggled = true;
			} else {
				toggled = false;
			}

			AgentFlags.guardFlag = toggled;
		}

	}

	public CommonServices getReporter() {
		return this.eventManager;
	}

	public void reportEvent(String eventName, Map<String, String> params, boolean isError) {
		this.reportEvent(eventName, params, (String) null, isError);
	}

	public void reportEvent(String eventName, Map<String, String> params, String subType, boolean isError) {
		NotificationSeverity severity = NotificationSeverity.WARN;
		if (isError) {
			severity = NotificationSeverity.ERROR;
		}

		AgentEventData eventData = new AgentEventData(Clock.now(), severity,
				EventType.CUSTOM, params, eventName);
		if (StringUtils.isNotEmpty(subType)) {
			eventData.setSubType(subType);
		}

		this.eventManager.publishEvent(eventData);
	}

	public void reportEvent(String eventName, Map<String, String> params) {
		this.reportEvent(eventName, params, (String) null);
	}

	public void reportEvent(String eventName, Map<String, String> params, String subType) {
		AgentEventData eventData = new AgentEventData(Clock.now(), NotificationSeverity.INFO,
				EventType.CUSTOM, params, eventName);
		if (StringUtils.isNotEmpty(subType)) {
			eventData.setSubType(subType);
		}

		this.eventManager.publishEvent(eventData);
	}

	public void reportEvent(String eventName, NotificationSeverity severity, EventType eventType,
			Map<String, String> params) {
		this.reportEvent(eventName, severity, eventType, params, (String) null);
	}

	public void reportEvent(String eventName, NotificationSeverity severity, EventType eventType,
			Map<String, String> params, String subType) {
		AgentEventData eventData = new AgentEventData(Clock.now(), severity, eventType, params, eventName);
		if (StringUtils.isNotEmpty(subType)) {
			eventData.setSubType(subType);
		}

		this.eventManager.publishEvent(eventData);
	}

	// First step of decoding a masked string constant.
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x44;
		}
		return chars;
	}

	// Second step of decoding a masked string constant.
	private static String decode(char[] chars) {
		for (int index = 0; chars.length > index; ++index) {
			chars[index] ^= "zi\u0015\u0005D".charAt(index % 5);
		}
		return (new String(chars)).intern();
	}

	static {
		logger = Logger.getLogger(decode(toChars("")));
	}
}
