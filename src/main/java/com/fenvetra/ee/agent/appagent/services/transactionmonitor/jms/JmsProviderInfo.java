/*
 * Reads JMS provider details through reflection. Three loader methods each read one static field
 * of a single named class, found through the given class loader, and return it as text. If
 * reflection fails they return their initial value. getProviderName reads a name from a
 * connection, first from a field and then through a method. Two volatile flags shared by all
 * callers record when the field route has failed and when lookup as a whole has given up, so later
 * calls skip those steps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class JmsProviderInfo
{
	private static final String[] decodedStrings;	private static Logger logger;
    /**
     * Once cleared this flag is never set back to true. From then on, every getProviderName call
     * returns entry 3 without using reflection.
     */
    private static volatile boolean available;
    /**
     * This is set once the field route returns null, and afterwards only the method route is
     * tried.
     */
    private static volatile boolean fallbackAttempted;

    static {
        String[] parts = new String[] {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
        };
        decodedStrings = parts;
        logger = Logger.getLogger(decodeString(toXorChars("")));
        available = true;
        fallbackAttempted = false;
    }

	private JmsProviderInfo() {}

	public static String getVersionFromLoader(ClassLoader cl)
	{
		String version = "";
		try
		{
			// String.valueOf turns a null field value into the text "null" rather than into null.
			version = String.valueOf(
				ReflectionUtil.getStaticFieldValue(
					decodedStrings[9],
					cl,
					decodedStrings[12]));
		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				logger.warn(decodedStrings[11], e);
			}
		}
		
		return version;
	}

	public static String getBuildFromLoader(ClassLoader cl)
	{
		String build = "";
		try
		{
			build = String.valueOf(
				ReflectionUtil.getStaticFieldValue(
					decodedStrings[9],
					cl,
					decodedStrings[13]));
		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				logger.error(decodedStrings[14], e);
			}
		}
		
		return build;
	}

	public static String getVendorFromLoader(ClassLoader cl)
	{
		String vendor = "";
		try
		{
			vendor = String.valueOf(
				ReflectionUtil.getStaticFieldValue(
					decodedStrings[9],
					cl,
					decodedStrings[10]));
					
		}
		catch (ReflectionException2 e)
		{
			if (!e.isSuppressed())
			{
				logger.error(decodedStrings[8], e);
			}
		}
		return vendor;
	}

    /**
     * Example: on the first call the field yields null, so fallbackAttempted is set and the method
     * supplies the name. On later calls only the method is tried. If both routes give null,
     * available is cleared and entry 3 is returned.
     */
    public static String getProviderName(Object jmsConnection)
    {
        String name = null;
        if (available)
        {
            if (!fallbackAttempted)
            {
                name = lookupProviderName(jmsConnection, name);
            }
            if (name == null)
            {
                // The flag is set before the method lookup, so the field is never tried again even
                // if the method succeeds.
                fallbackAttempted = true;
                name = fallbackProviderName(jmsConnection, name);
            }
        }
        
        if (name == null)
        {
            available = false;
            name = decodedStrings[3];
        }
        
        if(logger.isDebugEnabled()) 
        {
            logger.debug(decodedStrings[4] + name);
        }
        
        return name;
    }

    /**
     * An exception clears available at once. A null result does not clear it here, but
     * getProviderName then clears it.
     */
    private static String fallbackProviderName(Object jmsConnection, String name)
    {
        try
        {
            name = (String)ReflectionUtil.invokeMethod(jmsConnection, decodedStrings[7]);
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                logger.warn(decodedStrings[5] + jmsConnection.getClass() + decodedStrings[6] + e);
            }
            available = false;
        }
        return name;
    }

    /**
     * Failures here are only logged. The null they leave makes getProviderName try the method
     * route.
     */
    private static String lookupProviderName(Object jmsConnection, String name)
    {
        try
        {
            name = (String)ReflectionUtil.getFieldValue(jmsConnection, decodedStrings[1]);
        }
        catch (ReflectionException2 e)
        {
            if (!e.isSuppressed())
            {
                logger.warn(decodedStrings[2] + jmsConnection.getClass() + decodedStrings[0] + e);
            }
        }
        return name;
    }
    /**
     * This copies the string into a new array. A one-character input also has that character XORed
     * with 'c'.
     */
    private static char[] toXorChars(final String raw) {
    	final char[] temp = raw.toCharArray();
        if (temp.length == 1) temp[0] ^= 'c';
        return temp;
    }

    /**
     * Each character is XORed in place with a key chosen by index mod 5 from five values. These
     * keys differ from those in JmsExitCallInterceptor.
     */
    private static String decodeString(final char[] obf) {
    	char chars[] = obf;
        for (int i = 0, n = chars.length; i < n; i++) {
            final int key;
            switch (i % 5)
            {
                case 0: key = 0x09; break;
                case 1: key = 0x7C; break;
                case 2: key = 0x58; break;
                case 3: key = 0x10; break;
                default: key = 0x63; break;
            }
        	chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
