/*
 * Keeps named on/off switches that start off and then follow configuration changes. registerFlag
 * stores a false flag under a key and subscribes this object to change events for that key.
 * isEnabled reads the current value, and servicePropertyChanged writes parsed values only into
 * flags already registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.string.StringUtils;

public class BooleanPropertyRegistry implements ServicePropertyListener {
	private ActiveRequestMap<String, BooleanFlag> flags = new ActiveRequestMap<String, BooleanFlag>(3);
	private static final String strings;
	
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}
	private static final int[] mask = new int[] { 83, 103, 91, 39, 91 };
	static {
		strings = decodeString("".toCharArray());
	}
	public BooleanPropertyRegistry() {
		super();
	}
	
	public void registerFlag(String key) {
		// Registering a key again replaces its flag with a fresh false one, dropping any value it
		// had.
		flags.put(key, new Flag(false));
		TransactionMonitorService3.getTransactionMonitor().getConfigManager().registerConfigPropertyChangeListener(strings, key, this);
	}
	/**
	 * A key never registered reads as false, the same as a registered flag not yet switched on.
	 */
	public boolean isEnabled(String key) {
		BooleanFlag flag = flags.get(key);
		if (flag != null) {
			return flag.get();
		} else {
			return false;
		}
	}
	public void servicePropertyChanged(String serviceName, String propertyName, String newValue) {
		if (!flags.containsKey(propertyName)) {
			return;
		}
		// An empty value leaves the flag as it is. Other text goes through Boolean.parseBoolean,
		// so only "true" in any letter case turns it on, and a value such as "yes" turns it off.
		if (StringUtils.isEmpty(newValue)) {
			return;
		}
		flags.get(propertyName).set(Boolean.parseBoolean(newValue));
	}

}
