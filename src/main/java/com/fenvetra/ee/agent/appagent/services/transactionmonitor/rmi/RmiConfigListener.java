/*
 * Tracks one boolean service property and exposes it through a static flag. register subscribes
 * this listener with the config manager under the service name in table entry 0, for
 * servicePropertyName only. On each later change the new value is parsed and, only when it differs
 * from the current flag, logged and stored. Because the flag is static and volatile, all instances
 * write, and all threads read, the same value, which stays true until a change arrives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * Listens to changes in the RMI servicePropertyName.
 */
public class RmiConfigListener implements ServicePropertyListener {
	private static Logger logger = Logger.getLogger(decodeString(xorChars("")));
	
	public static final String servicePropertyName = decodeString(xorChars("")); 
	public static final boolean DEFAULT_ENABLED = true;
	/**
	 * volatile so that callers of isEnabled on other threads see a change without any other
	 * synchronization.
	 */
	private static volatile boolean enabled = DEFAULT_ENABLED;
	
	private final static String[] stringTable;
	static {
		String stringTable_decoded[] = new String[2];
		stringTable_decoded[0] = decodeString(xorChars("")); 
		stringTable_decoded[1] = decodeString(xorChars(""));
		stringTable = stringTable_decoded;
	}

	/**
	 * Only a one-char input has its char combined with 0x09 before decodeString; inputs of any
	 * other length are returned unchanged.
	 */
	private static char[] xorChars(String encodedStr) {
		char[] chars = encodedStr.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ 0x09);
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		char[] xorChars = new char[] {117, 45, 91, 28, 9};
		char[] buffer = chars;
		int m = xorChars.length; 
		int bl = buffer.length;
		for (int i = 0; i < bl; i++) {
			buffer[i] = (char)(buffer[i] ^ xorChars[(i % m)]);
		}
		return new String(buffer).intern();
	}

	public void register(IConfigManager cfgmgr) {
		cfgmgr.registerConfigPropertyChangeListener(stringTable[0],
				new String[] { servicePropertyName }, this);
	}

	@Override
	public void servicePropertyChanged(String serviceName, String key,
			String newValue) {
		// Other keys delivered for the same service are ignored.
		if (key.equals(servicePropertyName)) {
			boolean newEnabledValue = StringUtils.parseBoolean(newValue, DEFAULT_ENABLED);
			// Logging and storing only on a real change keeps repeated notifications of the same
			// value silent.
			if (enabled != newEnabledValue) {
				logger.info(stringTable[1] + newEnabledValue);
				enabled = newEnabledValue;
			}
			
		}
	}
	
	/**
	 * Call to see whether the RMI service is turned on.
	 * @return true if the service is enabled
	 */
	public static boolean isEnabled() {
		return enabled;
	}

}
