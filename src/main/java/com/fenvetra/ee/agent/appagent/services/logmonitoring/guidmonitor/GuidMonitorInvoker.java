/*
 * Loads the configured tracker class through the class loader chosen by the config's
 * ClassLoaderStrategy and calls its begin or end method reflectively, as a static method. The
 * Safely wrappers catch every Throwable and log a warning, so tracking failures never propagate to
 * the instrumented code. Settings are read from the config at each call, so a reload or delete
 * takes effect on the next invocation.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.lang.reflect.InvocationTargetException;

class GuidMonitorInvoker {
    private static final Logger LOG;

    /**
     * Index 0 is the generic failure text, index 1 prefixes a method name, and index 2 prefixes a
     * class name.
     */
    private static final String[] messages = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    /**
     * NoSuchMethodException, InvocationTargetException and a NullPointerException from cleared
     * settings all land in the Throwable branch, which logs and prints the stack trace to standard
     * error.
     */
    public static void invokeBeginSafely(GuidMonitorConfig config, Object resource,
                                         String guid) {
        try {
            invokeBeginMethod(config, resource, guid);
        } catch (ClassNotFoundException cnfe) {
            LOG.warn(messages[2] + config.getTrackerClassName());
        } catch (IllegalAccessException iae) {
            LOG.warn(messages[1] + config.getBeginMethodName());
        } catch (Throwable t) {
            LOG.warn(messages[0]);
            t.printStackTrace();
        }
    }

    public static void invokeEndSafely(GuidMonitorConfig config, Object resource, String guid) {
        try {
            invokeEndMethod(config, resource, guid);
        } catch (ClassNotFoundException cnfe) {
            LOG.warn(messages[2] + config.getTrackerClassName());
        } catch (IllegalAccessException iae) {
            LOG.warn(messages[1] + config.getBeginMethodName());
        } catch (Throwable t) {
            LOG.warn(messages[0]);
            t.printStackTrace();
        }
    }

    /**
     * A null strategy, as after configFileDeleted, makes the switch throw NullPointerException,
     * which invokeEndSafely catches. The method is looked up by the end name and types, then
     * invoked with a null target, so it must be static, and it receives the tracker argument only.
     */
    public static void invokeEndMethod(GuidMonitorConfig config, Object lockObj, String guid)
            throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {

        Class trxTrackerClass;
        String className = config.getTrackerClassName();
        ClassLoaderStrategy classLoaderStrategy = config.getClassLoaderStrategy();

        // Setup class loading
        switch (classLoaderStrategy) {
            // The true argument makes Class.forName run the tracker class's static initializer on
            // first load through the thread's context loader.
            case THREAD_CONTEXT_CLASS_LOADER:
                trxTrackerClass = Class.forName(
                        className,
                        true,
                        Thread.currentThread().getContextClassLoader());
                if (AgentFlags.controlFlag) {
                    trxTrackerClass = Class.forName(
                            className,
                            true,
                            lockObj.getClass().getClassLoader());
                }
                break;
            // Any strategy other than the thread context loader uses the loader of the resource
            // object's class; a null loader from a bootstrap class makes forName search the
            // bootstrap loader.
            default:
                trxTrackerClass = Class.forName(
                        className,
                        true,
                        lockObj.getClass().getClassLoader());
                break;
        }
        trxTrackerClass.getMethod(config.getEndMethodName(), config.getEndParamTypes()).invoke(null, config.getTrackerArgument());
    }

    /**
     * Loads the class the same way as invokeEndMethod, then invokes the begin method statically
     * with two arguments, the tracker argument and the GUID. beginParamTypes must therefore
     * describe two parameters the method accepts. loadConfig passes the array's length to
     * GUIDContextTrackerMethod for validation.
     */
    public static void invokeBeginMethod(GuidMonitorConfig config, Object lockObj, String guid)
            throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        boolean cached = AgentFlags.controlFlag;
        Class trxTrackerClass;
        String className = config.getTrackerClassName();
        ClassLoaderStrategy classLoaderStrategy = config.getClassLoaderStrategy();

        // Setup class loading
        switch (classLoaderStrategy) {
            case THREAD_CONTEXT_CLASS_LOADER:
                trxTrackerClass = Class.forName(
                        className,
                        true,
                        Thread.currentThread().getContextClassLoader());
                if (cached) {
                    AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                    trxTrackerClass = Class.forName(
                            className,
                            true,
                            lockObj.getClass().getClassLoader());
                }
                break;
            default:
                trxTrackerClass = Class.forName(
                        className,
                        true,
                        lockObj.getClass().getClassLoader());
                break;
        }

        //Set the transaction context
        trxTrackerClass.getMethod(config.getBeginMethodName(), config.getBeginParamTypes()).invoke(null, config.getTrackerArgument(), guid);
    }

    // Prepares an obfuscated string constant for decoding
    private static char[] prepare(String s) {
        // Single-character inputs are XORed once here before decode applies its keys.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    // Decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // Key cycle of five, selected by position modulo 5.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Logger name comes from the same helpers, after messages is built.
        LOG = Logger.getLogger(decode(prepare("")));
    }
}
