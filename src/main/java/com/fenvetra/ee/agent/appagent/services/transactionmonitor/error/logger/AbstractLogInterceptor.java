/*
 * Implements intercept for logging calls that carry a throwable. Subclasses pull out the throwable
 * and the message, and ErrorRecorder.createErrorInfo builds the record with that message as its
 * detail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;

/**
 * The base of the interceptors of logging calls that pass a throwable: the throwable, with the logged message as
 * its detail, becomes the error.
 */
public abstract class AbstractLogInterceptor extends AbstractInterceptor {

    @Override
    protected ErrorRecord intercept(TransactionContext3 txContext, String id, Object object, String methodName, String msg,
                                    Object[] parameters, int result) {
        // A call with no arguments cannot carry a throwable, so returning null records nothing.
        if (parameters == null) {
            return null;
        }
        Throwable throwable = extractThrowable(object, methodName, parameters, result);
        // A call that logs only a message produces no record here.
        if (throwable == null) {
            return null;
        }
        // result, which is the site id, reaches both extractors as exceptionType.
        return ErrorRecorder.createErrorInfo(throwable, formatMessage(object, methodName, parameters, result));
    }

    /** The throwable the call logs, or null. */
    protected abstract Throwable extractThrowable(Object logger, String methodName, Object[] params, int exceptionType);

    /** The message logged with the throwable, or null. */
    protected abstract String formatMessage(Object logger, String methodName, Object[] params, int exceptionType);
}
