package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for config property changes and keeps the latest values of two properties.
 */
public class WebServiceConfigListener implements ServicePropertyListener {
	
	private static final String[] decodedStrings = {
		decodeString("".toCharArray()),
		decodeString("".toCharArray()),
		decodeString("".toCharArray())
	};
	private static final String firstPropertyName = decodeString("".toCharArray());
	private static final String secondPropertyName = decodeString("".toCharArray());
	private Map<String, String> properties;

	
	public WebServiceConfigListener(ConfigData configData, IConfigManager configManager) {
		configManager.registerConfigPropertyChangeListener(decodedStrings[0], new String[]{firstPropertyName,secondPropertyName}, this);
	}

	
	@Override
	public void servicePropertyChanged(String service, String property, String value) {
		
		// Initalize new or existing properties so we can override the ones that changed
		String firstValue = null;
		String secondValue = null;
		if (properties != null) {
			firstValue = properties.get(decodedStrings[2]);
			secondValue = properties.get(decodedStrings[1]);
		}

		if (property.equals(firstPropertyName)) {
			firstValue = value;
		} else if (property.equals(secondPropertyName)) {
			secondValue = value;
		}
		
		// Update the properties map
		Map<String,String> newProps = new HashMap<String, String>();
		if (firstValue != null)
			newProps.put(decodedStrings[2], firstValue);
		if (secondValue != null)
			newProps.put(decodedStrings[1], secondValue);		
		if (newProps.size() > 0)
			this.properties = newProps;
	}
	
	
	public Map<String,String> getProperties() {
		return properties;
	}

private static String decodeString(char[] chars) {
	for(int i = 0, length = chars.length; i < length; i++) {
		chars[i] ^= "/D\u0002\u001d\f".charAt(i % 5);
	}
	return new String(chars).intern();
}
}
