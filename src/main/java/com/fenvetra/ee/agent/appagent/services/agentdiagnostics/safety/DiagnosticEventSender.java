package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.SkewResult;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;

/**
 * Builds agent diagnostic events and hands them to the event service.
 */
class DiagnosticEventSender {
	private final static String SUB_TYPE = xorDecode("".toCharArray());
	public static final String ARG1_KEY = xorDecode("".toCharArray());
	public static final String ARG2_KEY = xorDecode("".toCharArray());
	public static final String ARG3_KEY = xorDecode("".toCharArray());

	void sendDiagnosticEvent(String className, String methodName, String methodSignature) {
		sendEvent(className, methodName, methodSignature, EventType.AGENT_DIAGNOSTICS);
	}

	void sendEvent(String className, String methodName, String methodSignature, EventType type) {
		AgentEventData diagEvnt = new AgentEventData(getTimestamp(),
                NotificationSeverity.ERROR, type, buildProperties(className,
                        methodName, methodSignature), SUB_TYPE);
		diagEvnt.setSubType(SUB_TYPE);

		dispatch(diagEvnt);
	}

	protected void dispatch(AgentEventData data) {
		TransactionMonitorService3.getInstance().getEventService().publishEvent(data);
	}

	private ActiveRequestMap<String, String> buildProperties(
            String className, String methodName, String methodSignature) {
        ActiveRequestMap<String, String> map = new ActiveRequestMap<String, String>();
		map.put(ARG1_KEY, className);
		map.put(ARG2_KEY, methodName);
		map.put(ARG3_KEY, methodSignature);
		return map;
	}

	protected long getTimestamp() {
		SkewResult skew = TransactionMonitorService3.getInstance()
				.getConfigManager().getIConfigChannel().getSkewHandler().currentSkew();
		long time = Clock.now();

		// apply the controller clock skew in its direction
		if (skew.positive) {
			time += skew.offset;
			if (!AgentFlags.CONTROL_FLAG) {
				return time;
			}
		}
		time -= skew.offset;

		return time;
	}

	private static String xorDecode(char[] chars) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < chars.length; index++) {
			char key;
			switch (index % 5) {
				case 0: key = '~'; break;
				case 1: key = '?'; break;
				case 2: key = 'p'; break;
				case 3: key = '\u0005'; break;
				default: key = '0'; break;
			}
			builder.append((char) (chars[index] ^ key));
		}
		return builder.toString().intern();
	}
}
