/*
 * Finds the logged argument by looking up the call's site in the engine's interceptor registry and
 * reading the argument index from the site's first RequestContext binding. A throwable argument
 * becomes a throwable error through ErrorRecorder. Any other argument is left to the parent class
 * to build a logger-message record, with the argument's text as name, the method name as detail
 * and the invoked object's class name as logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;

/**
 * A custom logger of the application (a method the controller's error configuration names, with the index of the
 * argument it logs): a throwable argument is reported as a throwable error, any other as a logger message.
 */
public class ArgumentInterceptor extends AbstractLogInterceptor2 {

    @Override
    protected ErrorRecord reportInterception(TransactionContext3 txContext, String lName, String id, Object object,
                                             String methodName, String msg, Object[] parameters, int result) {
        // Here result carries the site id used to find the argument index.
        Object argument = loggedArgument(parameters, result);
        if (argument instanceof Throwable) {
            return ErrorRecorder.createErrorInfo(argument, null);
        }
        return super.reportInterception(txContext, lName, id, object, methodName, msg, parameters, result);
    }

    @Override
    protected String extractName(Object object, String msg, Object[] parameters, int result) {
        Object argument = loggedArgument(parameters, result);
        // String.valueOf turns any argument into text; a missing or out-of-range argument gives
        // null.
        return argument == null ? null : String.valueOf(argument);
    }

    @Override
    protected String extractDetail(Object object, String methodName, String msg, Object[] parameters, int result) {
        return methodName;
    }

    @Override
    protected String extractMessage(Object object, Object[] parameters) {
        // The invoked object's class name serves as the logger name, so the ignore list matches
        // custom loggers by class.
        return object == null ? null : object.getClass().getName();
    }

    /** The argument the custom logger definition of the call's site names. */
    private static Object loggedArgument(Object[] parameters, int siteId) {
        InstrumentationEntry site = TransactionMonitorService3.getTransactionMonitor().getBciEngine()
                .getInterceptorRegistry().getInterceptor(siteId);
        // An unknown site or missing arguments give null, which both callers treat as nothing
        // logged.
        if (site == null || parameters == null) {
            return null;
        }
        for (InterceptorBinding binding : site.getBindings()) {
            if (binding.getHandle() instanceof RequestContext) {
                // Only the first RequestContext binding counts: e.g. index 1 with arguments (msg,
                // ex) returns ex, while index 3 or -1 returns null.
                int index = ((RequestContext) binding.getHandle()).getDefinition().getMethodParamExceptionIndex();
                return index >= 0 && index < parameters.length ? parameters[index] : null;
            }
        }
        // A site with no RequestContext binding names no argument.
        return null;
    }

    /** Registered by its class with the engine's registry, not by a fast interceptor id. */
    @Override
    public int getInterceptorId() {
        throw new IllegalStateException(getClass().getName());
    }
}
