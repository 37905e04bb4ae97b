/*
 * Runs when an instrumented method begins: it looks up log-appender settings under a key chosen by
 * the subclass, reads a string from the intercepted object at a subclass-chosen index through
 * ReflectiveFieldAccessor, and asks the settings for a pattern for that string. When a pattern
 * exists, it logs the pattern and the string, then writes the pattern back at the same index.
 * Subclasses supply only the key, the index and the logger, and nothing happens at method end.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;
import org.apache.log4j.Logger;

public abstract class AbstractLogAppenderInterceptor extends AbstractBciInterceptor {
    /**
     * Two strings filled by the static block below; in the begin log line, index 0 comes before
     * the pattern and index 1 sits between the pattern and the looked-up value.
     */
    private static final String[] messages;

    // Decodes the obfuscated message constants
    static {
        // Each character is XORed with one of five keys picked by its position modulo 5, so
        // positions 0, 5 and 10 share the first key and position 7 uses the third.
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes the result share the JVM's canonical instance for equal text.
        decoded[0] = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars2[i] = (char) (chars2[i] ^ key);
        }
        decoded[1] = new String(chars2).intern();
        messages = decoded;
    }

    /**
     * Always returns null, so no begin state is handed on to onMethodEndTracked; paramValues,
     * className and methodName are not read here.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        String guid;
        ILogAppenderConfig config = TransactionMonitorService3.getTransactionMonitor().getLogAppenderConfig(getConfigKey());
        // Short-circuit evaluation means the object is only read when settings exist for this key,
        // and the assignment inside the condition keeps the value for the pattern lookup.
        if (config != null && (guid = ReflectiveFieldAccessor.tryGetStringField(invokedObject, getSourceIndex())) != null) {
            String log4jPattern;
            // When the settings map no pattern to this value, the intercepted object is left
            // untouched and nothing is logged.
            if ((log4jPattern = config.getPatternForAppender(guid)) != null) {
                getLogger().info(messages[0] + log4jPattern + messages[1] + guid);
                // Writes to the same index the value was read from, after the log line, so the log
                // shows the value that is about to be replaced.
                ReflectiveFieldAccessor.trySetValue(log4jPattern, invokedObject, getSourceIndex());
            }
        }
        return null;
    }

    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Key passed to getLogAppenderConfig; each subclass returns a fixed string.
     */
    protected abstract String getConfigKey();

    /**
     * Index used for both the read and the write on the intercepted object.
     */
    protected abstract int getSourceIndex();

    protected abstract Logger getLogger();

}
