/*
 * Keeps a TransactionMonitorBindings object in step with live configuration changes for one
 * service. registerListener subscribes this object to two keys of the service named by
 * propertyKeys[5], and the config manager then calls servicePropertyChanged. The first key sets
 * the enabled state, and the second is parsed into string pairs that are handed to
 * registerFromArray. Both paths read and write the config given at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

class ConfigPropertyListener implements ServicePropertyListener
{

	/**
	 * Lookup table by index: 5 is the service name, 0 and 1 are the watched keys, and 2 to 4 are
	 * pieces of the warning text. Each entry is built once, at class load, by decodeString.
	 */
	private final static String[] propertyKeys = {decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars(""))
	};
	private static final Logger log = Logger
			.getLogger(decodeString(toXorChars("")));

	private final TransactionMonitorBindings config;

	ConfigPropertyListener(TransactionMonitorBindings config)
	{
		this.config = config;
	}

	void registerListener()
	{
		// Must run before any change can be delivered, and only keys 0 and 1 of service 5 are
		// watched.
		JavaAgent.getInstance().getKernel().getConfigManager().registerConfigPropertyChangeListener(
				propertyKeys[5],
				new String[] { propertyKeys[0], propertyKeys[1] }, this);
	}
	public void servicePropertyChanged(String serviceName, String key,
			String value)
	{

		boolean withStats = AgentFlags.weFlag;
		if (serviceName.equals(propertyKeys[5]))
		{
			if (key.equals(propertyKeys[0]))
			{
				// The current enabled state is passed as the default, so a value StringUtils
				// cannot parse leaves it unchanged.
				boolean bEnabled = StringUtils.parseBoolean(value,
						this.config.isEnabled());
				this.config.setEnabled(bEnabled);

				// When the flag is set, control falls through to the pair check below, which acts
				// only if the key also equals propertyKeys[1].
				if (!withStats)
				{
					return;
				}
			}
			if (key.equals(propertyKeys[1]))
			{
				// values are read as consecutive pairs
				List<String[]> ll = new ArrayList<String[]>();
				String[] arr = value.split("");
				int i = 0;
				// Steps by two, so for 5 elements pairs (0,1) and (2,3) are added and i stops at
				// 4. When the flag is set, only the first pair is taken.
				while (i < (arr.length) - 1)
				{
					String[] items = { arr[i], arr[i + 1] };
					ll.add(items);
					i = i + 2;
					if (withStats)
					{
						break;
					}
				}
				// i lands on the last index only when one element is left without a partner; for
				// example, 5 elements give i = 4. That element is logged and dropped.
				if (i == (arr.length - 1))
				{
					log.warn(propertyKeys[4] + arr[i]
							+ propertyKeys[3] + propertyKeys[1] + propertyKeys[2]);
				}
				String[][] ret = ll
						.toArray(new String[ll.size()][]);
				// Every change of this key passes the full pair list to registerFromArray, even
				// when no pair was formed and the array is empty.
				config.registerFromArray(ret);
				return;
			}
		}
		return;
	}

	private static char[] toXorChars(String data)
	{
		char[] chars = data.toCharArray();
		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 0x26);
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five keys chosen by index mod 5, so the input array is
	 * changed, and returns the interned result.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0, x = chars.length; i < x; i++)
		{
			char c = chars[i];
			int decodeNum = 0;
			switch(i%5) {
			case 0: decodeNum = 0x1F; break;
			case 1: decodeNum = 0x13; break;
			case 2: decodeNum = 0x3A; break;
			case 3: decodeNum = 0x1A; break;
			default: decodeNum = 0x26;
			}
			chars[i] = (char)(c ^ decodeNum);
		}
		return new String(chars).intern();
	}
}
