/*
 * Owns the GuidMonitorConfig and, at an instrumented method's begin or end, hands the GUID taken
 * from a TransactionContext5 to GuidMonitorInvoker. Both paths return early, with only debug
 * logging, when the config is not initialized, the context is null or the context has no GUID.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import org.apache.log4j.Logger;

public class GuidMonitorDispatcher {
    private static final Logger log;
    /**
     * Created in the constructor; callers reach it through getConfig to attach ConfigData and
     * trigger loads.
     */
    private GuidMonitorConfig config;

    private static final String[] messages = {decode(prepare("")), decode(prepare(""))};

    public GuidMonitorDispatcher(ServiceContext kernelContext) {
        config = new GuidMonitorConfig(kernelContext);

    }

    public GuidMonitorConfig getConfig() {
        return config;
    }

    /**
     * The config's initialized flag is checked before the context is touched, so an unloaded or
     * deleted configuration costs one volatile read.
     */
    public void handleMethodBegin(Object resource, TransactionContext5 txContext) {
        if (!config.isInitialized()) {
            return;
        }

        String guid = extractGuid(txContext);
        if (guid == null) {
            if (log.isDebugEnabled()) {
                log.debug(messages[1]);
            }
            return;
        }

        // Invoke the tracker method
        invokeBegin(resource, guid);
    }

    public void handleMethodEnd(Object resource, TransactionContext5 txContext) {
        if (!config.isInitialized()) {
            return;
        }

        String guid = extractGuid(txContext);
        if (guid == null) {
            if (log.isDebugEnabled()) {
                log.debug(messages[1]);
            }
            return;
        }

        // Invoke the tracker method
        invokeEnd(resource, guid);
    }

    /**
     * Returns null in two cases: a null context, logged with messages[0], and a null GUID, logged
     * with messages[1]; debug text is built only when debug is enabled.
     */
    private String extractGuid(TransactionContext5 txContext) {
        String guid;
        if (txContext == null) {
            if (log.isDebugEnabled()) {
                log.debug(messages[0]);
            }
            return null;
        }

        // Get the GUID
        guid = txContext.getGuid();
        if (guid == null) {
            if (log.isDebugEnabled()) {
                log.debug(messages[1]);
            }
            return null;
        }
        return guid;
    }

    /**
     * Exceptions from the reflective call are caught inside the invoker, so none reach the
     * instrumented method.
     */
    private void invokeBegin(Object resource, String guid) {
        GuidMonitorInvoker.invokeBeginSafely(config, resource, guid);
    }

    private void invokeEnd(Object resource, String guid) {
        GuidMonitorInvoker.invokeEndSafely(config, resource, guid);
    }

    // Prepares an obfuscated string constant for decoding
    private static char[] prepare(String s) {
        // Same scheme as GuidMonitorConfig's helpers, but with this class's own single-character
        // mask and key cycle.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x28;
        }
        return chars;
    }

    // Decodes an obfuscated string constant
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs after messages is built, since static initializers run in textual order.
        log = Logger.getLogger(decode(prepare("")));
    }
}
