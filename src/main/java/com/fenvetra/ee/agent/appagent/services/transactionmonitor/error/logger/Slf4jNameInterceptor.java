/*
 * Names an SLF4J error after its logger, for calls that have no message, and gives the same name
 * as the message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** SLF4J error calls without a message of their own: reported under the logger's name. */
public class Slf4jNameInterceptor extends FixedNameLogInterceptor {

    private static volatile boolean disabled = false;

    @Override
    protected String extractName(Object o, String methodName, Object[] param, int result) {
        // The switch is checked on every call, so setDisabled takes effect without rebinding.
        return disabled ? null : getLoggerName(o);
    }

    @Override
    protected String extractMessage(Object o, Object[] param) {
        return getLoggerName(o);
    }

    public static void setDisabled(boolean disabled) {
        Slf4jNameInterceptor.disabled = disabled;
    }
}
