/*
 * Holds one process-wide enabled flag, starting true, that callers read through isEnabled.
 * register subscribes this listener to a single property. Each later change notification is parsed
 * to a boolean and, only when it differs from the current flag, is logged and stored; a switch to
 * false also clears TrackedObjectHandler. The flag is volatile, so other threads see the new state
 * without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps an enabled flag in line with a config property and clears the tracked objects when it is turned off.
 */
public class AgentStateChecker implements ServicePropertyListener {

    public static final String PROPERTY_NAME = decodeString(decodeChars(""));
    public static final boolean ENABLED_DEFAULT = true;
    private static volatile boolean enabled = ENABLED_DEFAULT;
    private static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private static final String LOG_PREFIX = decodeString(decodeChars(""));

    public void register(IConfigManager configMgr)
    {
        String[] props = {PROPERTY_NAME};
        configMgr.registerConfigPropertyChangeListener(AgentStateChecker.class.getSimpleName(), props, this);
    }

    public void servicePropertyChanged(String service, String entry, String newvalue)
    {
    	// Notifications for any other entry name are ignored.
    	if (entry.equals(PROPERTY_NAME))
    	{
    		boolean newState = StringUtils.parseBoolean(newvalue, true);
            // Skipping unchanged values means a repeated report of the same state neither logs
            // again nor clears tracked objects a second time.
            if (enabled != newState)
    		{
                logger.info(LOG_PREFIX + newState);
                enabled = newState;
                // The clear runs after the flag is already false, so code checking isEnabled while
                // tracked objects are being cleared sees the disabled state.
                if (!newState)
                	TrackedObjectHandler.clear(); // force delete at this point
            }
    	}
    }

    public static boolean isEnabled()
    {
    	return enabled;
    }

    /**
     * A one-character input is XORed with a fixed constant before decodeString; longer inputs pass
     * through unchanged.
     */
    private static char[] decodeChars(String input)
    {
        char[] inputChars = input.toCharArray();
        if (inputChars.length == 1)
        {
            // A single character is flipped here before the shared decoding.
            inputChars[0] = (char) (0x65 ^ inputChars[0]);
        }
        return inputChars;
    }

    /**
     * Each character is XORed in place with a key that repeats every five positions, and the
     * result is interned.
     */
    private static String decodeString(char[] obf)
    {
        for (int i = 0; i < obf.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 101;
                    break;
            }
            obf[i] = (char) (obf[i] ^ key);
        }
        return new String(obf).intern();
    }

}
