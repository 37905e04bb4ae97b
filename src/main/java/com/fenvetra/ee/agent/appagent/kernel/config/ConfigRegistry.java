package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.commonservices.ConfigChangeHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.PropertyStore;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A registry of configuration properties. Handlers are notified of changes to the property values.
 * 
 * Handlers must implement {@link ConfigChangeHandler} and be registered with
 * {@link #registerHandler(String, ConfigChangeHandler)} in order to be notified about configuration changes.
 *
 */
public class ConfigRegistry {
	private Map<String, ConfigChangeHandler> handlers = null;
	
	private Map<String, String> values = null;
	
	private Logger log = Logger.getLogger(messages[10]);
	
	public static final String secondaryKey = decodeString(decodeChars(""));
	public static final String primaryKey = decodeString(decodeChars(""));

	private static final String[] messages =  {
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

	private static final String baseDir = ConfigProperties.getProperty(decodeString(decodeChars("")));
	
	private static boolean enabled = StringUtils.areEqual(baseDir, primaryKey);
		 
	private PropertyStore xmlConfig;
	
	private Set<SensitiveDataConfig> scrubbers;
	
	public void setXmlConfig(PropertyStore xmlConfig){
		this.xmlConfig = xmlConfig;
	}
	
	private static ConfigRegistry instance = new ConfigRegistry();
	
	private ConfigRegistry(){
		handlers = new HashMap<String, ConfigChangeHandler>(11);
		
		values = new HashMap<String, String>(13);
	}
	
	/**
	 * Get a singleton instance.
	 */
	public static ConfigRegistry getInstance(){
		return instance;
	}
	
	/**
	 * Update all the values of the configuration map, notifying any handlers of changes.
	 */
	public void updateValues(Map<String, String> updateMap){
		if (log.isDebugEnabled()){
			log.debug(messages[14] + values + messages[13] + updateMap + "");
		}
		//copy the current values
		Map<String, String> preUpdateMap = new HashMap<String, String>(values);
		
		//clear and load the new values
		values.clear();
		CollectionUtils2.putAll(values, updateMap);		
		notifyChanges(preUpdateMap, updateMap);
	}
	
	/**
	 * Return the value for <code>key</code>
	 */
	public String getValue(String key){
		return values.get(key);
	}

	public String getValueOrDefault(String key, String defaultValue){
		String value = getValue(key);
		return value != null ? value : defaultValue;
	}
	
	public int getInt(String key, int defaultValue) {
		String stringVal = getValue(key);
		if(stringVal == null) return defaultValue;
		try {
			return Integer.parseInt(stringVal);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		String stringVal = getValue(key);
		if(stringVal == null) return defaultValue;
		if(stringVal.equals(messages[11])
				|| stringVal.equals(messages[12])) return Boolean.parseBoolean(stringVal);
		return defaultValue;
	}
	
	/**
	 * Whether the feature is enabled.
	 */
	public static boolean isEnabled(){
		return enabled;
	}
	
	/**
	 * Registers a configuration change handler. The handler
	 * will be notified of the current property value and any changes
	 * to the property value.
	 * <br>
	 */
	public void registerHandler(String key, ConfigChangeHandler handler){
		handlers.put(key, handler);
		
		//if there is already a configured value for this property, notify the handler right now
		String currentVal = values.get(key);
		
		if (!StringUtils.isEmpty(currentVal)){
			handler.onConfigChange(key, currentVal);
			log.info(messages[1] + key + messages[0] + ReflectionUtil.getClassName(handler.getClass()) + messages[2] + currentVal + "");
		}
		
		xmlConfig.clearValue(key);
	}

	/**
	 * Checks each property in the update map against the current values. Notifies the handler of a
	 * property if its value has changed. <br>
	 * @param preUpdateMap The map of configuration values prior to the update.
	 * @param updateMap 	The map containing the update values.
	 */
	private void notifyChanges(Map<String, String> preUpdateMap, Map<String, String> updateMap){
		int flowState = AgentFlags.flowState;
		for(Iterator<String> keysIterator = handlers.keySet().iterator(); keysIterator.hasNext();){
			String key = keysIterator.next();
			
			String updateValue = updateMap.get(key);			
			try{
				if (updateValue == null && flowState == 0){
					continue;
				}				
				String preUpdateValue = preUpdateMap.get(key);
				if(preUpdateValue == null || !preUpdateValue.equals(updateValue) || flowState != 0){
					ConfigChangeHandler handler = handlers.get(key);
					handler.onConfigChange(key, updateValue);
					log.info(messages[3] + key + messages[9] + messages[5] + preUpdateValue + messages[7] 
							+ updateValue + messages[4] + ReflectionUtil.getClassName(handler.getClass()) + "");
				}
			} catch (Exception e){
				log.error(messages[8] + key + messages[6] + updateValue, e);
			}
			if(flowState != 0){
				break;
			}
		}
	}

	public Set<SensitiveDataConfig> getScrubbers() {
		return scrubbers;
	}

	public void setScrubbers(Set<SensitiveDataConfig> scrubbers) {
		this.scrubbers = scrubbers;
	}


	private static char[] decodeChars(final String m) {
    char[] c = m.toCharArray();
    if (c.length == 1) c[0] ^= 0x49;
    return c;
  }

  private static String decodeString(final char[] sm) {
    char[] a = sm;
    for (int i = 0, l = a.length; i < l; i++) {
      a[i] ^= (i % 5) == 0 ? 'o' :                                //0
              (i % 5) == 1 ? '7' :                                //1
              (i % 5) == 2 ? '\u0001' :                           //2
              (i % 5) == 3 ? 'r' :                                //3
              'I';
    }
    return new String(a).intern();
  }

}
