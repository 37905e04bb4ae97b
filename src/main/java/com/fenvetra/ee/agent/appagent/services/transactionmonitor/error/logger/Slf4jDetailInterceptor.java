/*
 * Names an SLF4J error after the text of its first argument and gives the logger's name as the
 * message, unless it is switched off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** SLF4J error calls given an object to log: reported under the object's text. */
public class Slf4jDetailInterceptor extends FixedNameLogInterceptor {

    private static volatile boolean disabled = false;

    @Override
    protected String extractName(Object o, String methodName, Object[] param, int result) {
        if (disabled || param.length == 0) {
            return null;
        }
        // String.valueOf turns a null argument into the text "null", not null.
        return String.valueOf(param[0]);
    }

    @Override
    protected String extractMessage(Object o, Object[] param) {
        return getLoggerName(o);
    }

    public static void setDisabled(boolean disabled) {
        Slf4jDetailInterceptor.disabled = disabled;
    }
}
