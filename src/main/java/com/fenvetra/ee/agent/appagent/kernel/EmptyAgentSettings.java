/*
 * A MetricRequestHandler that does nothing: send yields an EmptyHttpResponse, the setters and
 * storeMetrics discard their input, and the getters return empty, zero, false or null values. The
 * only data it carries is one attribute pair, built once at class load.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.controller.request.MetricRequestHandler;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EmptyAgentSettings implements MetricRequestHandler {
	private static final String[] settingDefaults;

	public ControllerResponse send() {
		return new EmptyHttpResponse();
	}

	public Map<String, String> getAttributes() {
		// Each call builds a new map, so a caller can change it without affecting later calls.
		Map<String, String> defaults = new HashMap();
		defaults.put(settingDefaults[0], settingDefaults[1]);
		return defaults;
	}

	public void setNodeId(String url) {
	}

	public void storeMetrics(List<RawMetricIdentifier> metricObjects, AgentType type) {
	}

	public boolean isEnabled() {
		return false;
	}

	public Set<String> getNames() {
		return new HashSet();
	}

	public int getCount() {
		return 0;
	}

	public String getLabel() {
		return null;
	}

	public long getTimestamp() {
		return 0L;
	}

	static {
		String[] values = new String[]{"", ""};

		// Each default is XORed character by character with a five-character key, repeated through
		// index mod 5, and then interned. settingDefaults[0] becomes the key and
		// settingDefaults[1] the value that getAttributes returns.
		for (int position = 0; position < values.length; ++position) {
			char[] chars = values[position].toCharArray();

			for (int index = 0; chars.length > index; ++index) {
				chars[index] ^= "Y 6}\t".charAt(index % 5);
			}

			values[position] = (new String(chars)).intern();
		}

		settingDefaults = values;
	}
}
