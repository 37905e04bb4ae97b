/*
 * Installs a filter into a container object by reflection. inject first asks the container for its
 * class loader and preloads classes through EUMFilterInstaller. Only if that succeeds does it look
 * up a five-parameter install method and call it with the class name of EUMInjectedFilter. Every
 * failure is logged rather than thrown to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class EumInjector {
    private static final Logger logger = Logger.getLogger(decode(""));

    private static final String[] messages = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    /**
     * Must match the install method's signature exactly: two Strings, two String arrays and a Map.
     */
    private static final Class[] injectParamTypes = {
            String.class, String.class, String[].class, String[].class, Map.class
    };
    private static final String[] filterArgs = {decode("")};


    public static void inject(java.lang.Object containerInstance) {

        try {
            // The no-argument call's result is cast to ClassLoader. Any failure here returns
            // early, so no install is attempted.
            EUMFilterInstaller.loadAllClasses((ClassLoader) ReflectionUtil.invokeMethod(containerInstance, messages[4]));
        } catch (Exception e) {
            logger.error(messages[1], e);
            return;
        }

        try {
            Method filterInstallMethod = ReflectionUtil.findMethod(containerInstance.getClass(), messages[3], injectParamTypes);
            // If no matching method is found, the lookup yields null and the install is skipped
            // without any log entry.
            if (filterInstallMethod != null) {
                filterInstallMethod.setAccessible(true);
                filterInstallMethod.invoke(containerInstance, messages[2], EUMInjectedFilter.class.getName(), filterArgs, null, null);
            }
        } catch (Exception e) {
            // The message carries only the container class name; the exception's stack trace goes
            // to standard error.
            logger.error(messages[0] + containerInstance.getClass().getName());
            e.printStackTrace();
        }
    }

    // Restores an XOR-masked string constant.
    private static String decode(String obfuscated) {
        char[] cs = obfuscated.toCharArray();
        if (cs.length == 1)
            cs[0] = (char) (0x7E ^ cs[0]);
        return decode(cs);
    }

    private static String decode(char[] obfuscated) {
        char[] chars = obfuscated;
        for (int length = chars.length, index = 0; length > index; index++)
            chars[index] = (char) (chars[index] ^ "N^I_~".charAt(index % 5));
        return new String(chars).intern();
    }
}
