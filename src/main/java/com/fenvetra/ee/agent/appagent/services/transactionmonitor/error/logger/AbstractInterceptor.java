/*
 * Runs the shared flow of the logger interceptors. On entry it checks for a monitor, the thread's
 * nesting guard and the ignore list, then asks the subclass for an error record. That record
 * becomes the state passed to the end hook. On exit the guard is left and any record goes to the
 * error service, so subclasses only supply the logger name and the record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.apache.log4j.Logger;

/**
 * The base of the logger interceptors. At the start of a logging call the subclass turns the call into an error
 * record (intercept); when the call returns the record goes to the error service, which adds it to the running
 * transaction and queues it for registration. A logging call made inside another one (a logging facade handing
 * on to its backend) is left to the outer one, and loggers configured as ignored are skipped.
 */
public abstract class AbstractInterceptor extends AbstractBciInterceptor {

    static final Logger logger = Logger.getLogger(AbstractInterceptor.class.getName());

    /** How the name of a logger class is read: by a method, by a field, or not at all. */
    enum State {
        METHOD, FIELD, ERROR
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int siteId) {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        // With no monitor, nothing is recorded and the guard is never entered.
        if (monitor == null) {
            return null;
        }
        TransactionContext3 threadContext = monitor.getThreadContext();
        // A false result from enter() marks a nested logging call; returning null leaves the
        // record to the outer call.
        if (!threadContext.getErrorLogger().enter()) {
            return null;
        }
        String loggerName = extractMessage(invokedObject, params);
        // Checked before intercept, so an ignored logger costs no record building.
        if (LoggerIgnoreList.isIgnored(loggerName)) {
            return null;
        }
        // methodName is passed both as methodName and as msg, and siteId is passed as result.
        return intercept(threadContext, loggerName, invokedObject, methodName, methodName, params, siteId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        if (monitor == null) {
            return;
        }
        // The guard is left first; only an ErrorRecord state is recorded, so a null state ends
        // here.
        monitor.getThreadContext().getErrorLogger().exit();
        if (state instanceof ErrorRecord) {
            monitor.getErrorService().record((ErrorRecord) state);
        }
    }

    /**
     * The error record of the logging call, or null when it reports none.
     *
     * @param id the logger's name
     * @param msg the logging method's name (the level it logs at)
     * @param result the site id of the call
     */
    protected abstract ErrorRecord intercept(TransactionContext3 txContext, String id, Object object, String methodName,
                                             String msg, Object[] parameters, int result);

    /** The name of the logger the call is made on. */
    protected abstract String extractMessage(Object object, Object[] parameters);

    /** Reads a logger's name from the logger object. */
    protected String getLoggerName(Object loggerObject) {
        // A null logger gives a null name; otherwise the name is read reflectively from the
        // object.
        return loggerObject == null ? null : ReflectiveMessageReader.readMessage(loggerObject);
    }
}
