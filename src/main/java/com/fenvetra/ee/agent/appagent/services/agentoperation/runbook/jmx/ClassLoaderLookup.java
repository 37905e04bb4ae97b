/*
 * Loads a class by name through the class loader repository that JMX keeps for a given
 * MBeanServer. It reports the outcome through log4j at trace or debug level, using text decoded
 * once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import org.apache.log4j.Logger;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.loading.ClassLoaderRepository;

public class ClassLoaderLookup extends MethodLocator
{
    private static final Logger logger;
    private static final String lookupKey;
    private static final String[] labels;

    static
    {
        String[] strings = new String[3];
        lookupKey = decode(prepare(""));
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        labels = strings;
        logger = Logger.getLogger(decode(prepare("")));
    }

    @Override
    public Method getMethod()
    {
        return null;
    }

    private Class loadClass(MBeanServer mBeanServer, String className) throws ClassNotFoundException
    {
        Class jmxClass = null;
        // MBeanServerFactory returns the repository that the server uses to load classes.
        // ClassLoaderRepository.loadClass throws ClassNotFoundException when no loader in it finds
        // the name, and that exception propagates to the caller.
        ClassLoaderRepository mClassLoaderRepository = MBeanServerFactory.getClassLoaderRepository(mBeanServer);
        if (null != mClassLoaderRepository)
        {
            jmxClass = mClassLoaderRepository.loadClass(className);
            if (null != jmxClass)
            {
                // The level check skips building the message when trace logging is off; the
                // message joins labels, the class name and the repository.
                if (logger.isTraceEnabled())
                {
                    logger.trace(labels[1]
                            + className + labels[0]
                            + mClassLoaderRepository + "");
                }
            }
        }
        else
        {
            // With no repository, the method logs a debug message naming the server and returns
            // null instead of throwing.
            if (logger.isDebugEnabled())
            {
                logger.debug(labels[2]
                        + mBeanServer + "");
            }
        }
        return jmxClass;
    }

    // Strings are stored XOR-masked and decoded at class initialization.
    private static char[] prepare(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result.
     */
    private static String decode(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
