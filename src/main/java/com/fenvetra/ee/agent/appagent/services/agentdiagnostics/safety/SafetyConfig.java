/*
 * Keeps the live rule and suppression limits, plus the suppressionEnabled and fallbackActive
 * switches, in volatile fields of one shared instance. That instance is created at the end of the
 * static block, after the property keys, labels and logger are decoded. register subscribes it to
 * the two property keys. servicePropertyChanged then parses incoming values and logs them, and it
 * clears the SafetyGuard sink when suppression is turned off or its limit is raised from a
 * positive value. ErrorReporter reads isSuppressionEnabled to pick between recording and fallback.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * Centralized safety configuration and service property listener.
 * Holds runtime limits for rule suppression and reporter behavior.
 */
public class SafetyConfig implements ServicePropertyListener
{
	private static Logger logger;
	private static final SafetyConfig instance;

	// Default values
	public static final int DISABLED_LIMIT = -1;
	public static final int DEFAULT_RULE_LIMIT = 5;
	public static final int DEFAULT_SUPPRESSION_LIMIT = 500;
	public static final boolean ENABLED_DEFAULT = true;
	public static final boolean DISABLED_DEFAULT = false;

	// Service property keys
	public static final String RULE_LIMIT_KEY;
	public static final String SUPPRESSION_LIMIT_KEY;

	// Current values
	protected volatile int ruleLimit = DEFAULT_RULE_LIMIT;
	protected volatile int suppressionLimit = DEFAULT_SUPPRESSION_LIMIT;

	public static SafetyConfig getInstance()
	{
		return instance;
	}

	private volatile boolean suppressionEnabled = ENABLED_DEFAULT;
	private volatile boolean fallbackActive = DISABLED_DEFAULT;
	private static final String[] labels;

	static
	{
		String[] strings = new String[5];
		RULE_LIMIT_KEY = decode(prepare(""));
		SUPPRESSION_LIMIT_KEY = decode(prepare(""));
		strings[0] = decode(prepare(""));
		strings[1] = decode(prepare(""));
		strings[2] = decode(prepare(""));
		strings[3] = decode(prepare(""));
		strings[4] = decode(prepare(""));
		labels = strings;
		logger = Logger.getLogger(decode(prepare("")));
		instance = new SafetyConfig();
	}

	void resetDefaults()
	{
		this.ruleLimit = DEFAULT_RULE_LIMIT;
		// fallbackActive is set only when retransformation is unsupported and is never cleared
		// here, so once set it stays on.
		if(!isReTransformSupported())
		{
			this.fallbackActive = true;
		}

		this.suppressionLimit = DEFAULT_SUPPRESSION_LIMIT;
		this.suppressionEnabled = ENABLED_DEFAULT;
	}

	void register(IConfigManager configManager)
	{
		String[] keys = {RULE_LIMIT_KEY, SUPPRESSION_LIMIT_KEY};
		configManager.registerConfigPropertyChangeListener(
				labels[0],
				keys,
				this);
	}

	public boolean isReTransformSupported()
	{
		return AgentEntryPoint.reTransformSupported;
	}

	public void servicePropertyChanged(String service, String name, String value)
	{
		if(name.equals(RULE_LIMIT_KEY))
		{
			// DEFAULT_RULE_LIMIT is passed as parseInt's fallback value.
			ruleLimit = StringUtils.parseInt(
					value,
					DEFAULT_RULE_LIMIT);
			logger.info(labels[4] + ruleLimit);

			if(!AgentFlags.branchFlag)
			{
				return;
			}
		}
		if(name.equals(SUPPRESSION_LIMIT_KEY))
		{
			int suppressionLimit = StringUtils.parseInt(
					value,
					DEFAULT_SUPPRESSION_LIMIT);
			// Worked cases with a current limit of 500: a new value of -1 disables suppression,
			// sets suppressionEnabled to false and resets the sink; 1000 raises the limit and
			// resets the sink; 200 is simply stored. When the current limit is already -1 or 0,
			// any new value takes the last path with no reset, and suppressionEnabled keeps its
			// previous value.
			if(suppressionLimit == DISABLED_LIMIT && this.suppressionLimit > 0)
			{
				logger.info(labels[1]);
				this.suppressionLimit = suppressionLimit;
				this.suppressionEnabled = DISABLED_DEFAULT;
				resetSafety();
				return;
			}
			if(suppressionLimit > this.suppressionLimit && this.suppressionLimit > 0)
			{
				logger.info(labels[2]);
				this.suppressionLimit = suppressionLimit;
				resetSafety();

				return;
			}
			this.suppressionLimit = suppressionLimit;
			logger.info(labels[3] + this.suppressionLimit);
		}
	}

	/**
	 * Requires SafetyGuard.initialize to have run, because getSink returns the static field that
	 * initialize assigns.
	 */
	protected void resetSafety()
	{
		SafetyGuard.getSink().reset();
	}

	public int getSuppressionLimit()
	{
		return suppressionLimit;
	}

	public boolean hasSuppressionLimit()
	{
		// Zero and DISABLED_LIMIT both count as having no limit.
		return this.suppressionLimit > 0;
	}

	public int getRuleLimit()
	{
		return ruleLimit;
	}

	public boolean hasRuleLimit()
	{
		return this.ruleLimit > 0;
	}

	public boolean isSuppressionEnabled()
	{
		return suppressionEnabled;
	}

	public boolean isFallbackActive()
	{
		return fallbackActive;
	}

	public void disableSuppression()
	{
		// Unlike the property path, this leaves suppressionEnabled unchanged and resets the sink
		// whatever the previous limit was.
		this.suppressionLimit = DISABLED_LIMIT;
		resetSafety();
	}

	// Strings are stored XOR-masked and decoded at class initialization.
	private static char[] prepare(String value)
	{
		char[] chars = value.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x25;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its index modulo 5, then interns the
	 * result.
	 */
	private static String decode(char[] chars)
	{
		for(int index = 0; index < chars.length; index++)
		{
			int key;
			switch(index % 5)
			{
				case 0:
					key = 124;
					break;
				case 1:
					key = 29;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 78;
					break;
				default:
					key = 37;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
