/*
 * Binds ServletInterceptor in the boot class registry on construction. installInterceptors then
 * opens an instrumentation session that attaches that interceptor through a method rule and a
 * class rule, both keyed on INTERCEPTOR_CLASS_KEY. The class also keeps one property of the
 * ConfigData properties map up to date: initialize stores the data, registers this object as a
 * change listener and writes DEFAULT_VALUE, and later changes flow through servicePropertyChanged
 * into applyValue. setEngine has to run before installInterceptors, and initialize before any
 * property change, because each of those uses a field the earlier call sets.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class ServletModuleInstaller implements ServicePropertyListener
{
    private static final Logger logger;

    private static final String[] strings;

    /**
     * These four constants are decoded at the start of the static block, before the table and the
     * logger.
     */
    public static final String INTERCEPTOR_CLASS_KEY;
    public static final String INTERCEPTOR_NAME;
    public static final String MODULE_NAME;
    public static final String DEFAULT_VALUE;

    /**
     * Null until setEngine is called. It is passed to each new InstrumentationSession.
     */
    private InstrumentationContext engine;
    /**
     * Set by initialize. applyValue dereferences it, so a change event before initialize would
     * fail.
     */
    private ConfigData dataStore;

    public ServletModuleInstaller()
    {
        // Binds the interceptor class under its own name so that the registry can resolve it from
        // the name.
        InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);
    }

    public void installInterceptors()
    {

        logger.info(ServletModuleInstaller.strings[3]);

        // A single signature, built from MODULE_NAME and a one-element array holding
        // INTERCEPTOR_NAME, is shared by both match rules below.
        MethodSignature interceptorSpecifier =
                new MethodSignature(MODULE_NAME, new String[]{ServletModuleInstaller.INTERCEPTOR_NAME});

        InstrumentationSession transformationSet =
                new InstrumentationSession(logger, engine);
        // The session is begun before any binding is added and committed after the last one.
        transformationSet.begin();


        // The same interceptor is attached twice, once through a method rule and once through a
        // class rule, both with the same key and signature.
        MethodMatchRule methodFilter = new MethodMatchRule(INTERCEPTOR_CLASS_KEY, interceptorSpecifier);
        transformationSet.addBinding(new InterceptorBinding(methodFilter, ServletInterceptor.class));

        ClassMatchRule2 classFilter = new ClassMatchRule2(INTERCEPTOR_CLASS_KEY, interceptorSpecifier);
        transformationSet.addBinding(new InterceptorBinding(classFilter, ServletInterceptor.class));


        try
        {
            // A commit failure is logged and not rethrown, so installInterceptors always returns
            // normally.
            transformationSet.commit();
        }
        catch (InstrumentationException e)
        {
            e.log(logger, ServletModuleInstaller.strings[4]);
        }

    }

    public void initialize(ConfigData data, IConfigManager configManager)
    {
        dataStore = data;


        // The one property listened for is strings[0], the same key that servicePropertyChanged
        // compares and that applyValue writes.
        String[] baseClasses = new String[]{ServletModuleInstaller.strings[0]};

        configManager.registerConfigPropertyChangeListener(ServletModuleInstaller.strings[2], baseClasses, this);
        // Writes the default at once, so the property has a value before any change event arrives.
        applyValue(DEFAULT_VALUE);

    }

    public void setEngine(InstrumentationContext engine2)
    {
        engine = engine2;
    }

    /**
     * Changes to any other property are ignored. A null or empty value falls back to
     * DEFAULT_VALUE, so "" stores the default. When AgentFlags.flowMode is non-zero, a non-empty
     * value is also replaced by the default.
     */
    public void servicePropertyChanged(String service, String property, String servletClassName)
    {
        if (property.equals(ServletModuleInstaller.strings[0]))
        {
            String value;
            if (StringUtils.isNotEmpty(servletClassName))
            {
                value = servletClassName;
                if (AgentFlags.flowMode != 0)
                {
                    value = DEFAULT_VALUE;
                }
            }
            else
            {
                value = DEFAULT_VALUE;
            }
            applyValue(value);
        }
    }


    /**
     * Logs the new value and then puts it under strings[0], replacing any earlier value.
     */
    private void applyValue(String servletClassName)
    {
        logger.info(ServletModuleInstaller.strings[1] + servletClassName);
        dataStore.getProperties().put(ServletModuleInstaller.strings[0], servletClassName);
    }

    static
    {
        String[] decoded = new String[5];
        // The input of each entry is run through toXorChars and then decodeString. The logger name
        // is decoded last.
        DEFAULT_VALUE = decodeString(toXorChars(""));
        INTERCEPTOR_NAME = decodeString(toXorChars(""));
        MODULE_NAME = decodeString(toXorChars(""));
        INTERCEPTOR_CLASS_KEY = decodeString(toXorChars(""));
        decoded[0] = decodeString(toXorChars(""));
        decoded[1] = decodeString(toXorChars(""));
        decoded[2] = decodeString(toXorChars(""));
        decoded[3] = decodeString(toXorChars(""));
        decoded[4] = decodeString(toXorChars(""));
        strings = decoded;
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    // first stage of the string table decoding
    private static char[] toXorChars(String value)
    {
        // Changes only input that is exactly one character long. Other lengths are returned
        // unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 51;
        }
        return chars;
    }

    // second stage: xor with a five-value key and intern the result
    private static String decodeString(char[] chars)
    {
        // XORs each character in place with the key for its index modulo 5, then interns the
        // result. An empty input gives an empty string.
        int length = chars.length;
        char[] data = chars;
        for (int idx = 0; (length = length) > idx; idx++)
        {
            char[] target = data;
            int index = idx;
            char c = target[index];
            int mask;
            switch (idx % 5)
            {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 69;
                    break;
                default:
                    mask = 51;
                    break;
            }
            target[index] = (char) (c ^ mask);
        }
        return new String(data).intern();
    }
}
