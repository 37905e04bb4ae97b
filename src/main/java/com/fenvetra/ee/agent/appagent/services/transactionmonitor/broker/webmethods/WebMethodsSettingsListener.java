/*
 * Holds one process-wide on/off switch for WebMethods Broker tracking that follows a single
 * service property. servicePropertyChanged updates a volatile flag when the property name matches,
 * logging the new value, and isEnabled reads the flag from any thread. The flag starts at true
 * until a matching change arrives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class WebMethodsSettingsListener implements ServicePropertyListener
{

    private static final Logger logger = Logger.getLogger(encodeText(encodeText("")));

    private static final String propertyName = encodeText(encodeText(""));
    private static final boolean defaultEnabled = true;
    protected WebMethodsSettingsListener()
    {
    }
    
    /**
     * volatile so a change made on the notification thread is seen by interceptor threads calling
     * isEnabled.
     */
    private volatile boolean enabled = defaultEnabled;

    /**
     * Updates the enabled flag when the watched service property changes.
     */
    public void servicePropertyChanged(final String serviceTypeName, String serviceTypePropertyName, String serviceTypePropertyValue) 
    {
        // Changes to any other property name are ignored and leave the flag as it is.
        if (propertyName.equals(serviceTypePropertyName) == true)
        {
            // defaultEnabled is passed to parseBoolean as its fallback argument.
            enabled = StringUtils.parseBoolean(serviceTypePropertyValue, defaultEnabled);

            String mc = String.format(logFormat, propertyName, enabled);
            logger.info(mc);
        }
    }

    private static final String logFormat = encodeText(encodeText(""));

    /**
     * Static fields initialize in textual order, so propertyName and logFormat are already set
     * when this instance is created.
     */
    private static final WebMethodsSettingsListener instance = new WebMethodsSettingsListener();
    
    public static WebMethodsSettingsListener getInstance()
    {
        return instance;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }

    // Reverses the XOR masking applied to the embedded string constants
    private static char[] encodeText(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x33;
        }
        return chars;
    }

    private static String encodeText(char[] chars)
    {
        // Each char is XORed with a key cycling 12, 69, 75, 82, 51 by index modulo 5, after a
        // one-character input has first been XORed with 0x33.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
