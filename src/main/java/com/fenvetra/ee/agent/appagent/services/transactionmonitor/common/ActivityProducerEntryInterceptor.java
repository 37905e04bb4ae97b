/*
 * Runs at both the beginning and the end of an instrumented method, and both calls go to one
 * routine that differs only in whether it is the end call. The configuration found for the call
 * site decides which of the two does the work, so a site acts at most once per invocation. Nothing
 * is carried from begin to end: the end call looks up the configuration and the current
 * transaction again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import org.apache.log4j.Logger;

/**
 * The producer of a custom activity (a message, a task handed to another process): at the producer's method, at its
 * start or its end as the configuration says, the correlation of the current transaction is written onto the object
 * that carries the activity. A named activity gets the request's next exit call's correlation
 * (CustomActivityUtil.runNamedActivity); one behind a custom exit point gets that exit call's
 * (CustomActivityUtil.runCustomActivity with the transaction's current exit call record).
 */
public class ActivityProducerEntryInterceptor extends AbstractBciInterceptor {

    private static final Logger LOGGER = Logger.getLogger(ActivityProducerEntryInterceptor.class.getName());

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int siteId) {
        // At the beginning there is no exception or return value yet, so both are passed as null.
        produce(invokedObject, className, methodName, paramValues, null, null, siteId, false);
        // No begin state is needed, since the end call recomputes everything from the site id.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
        produce(invokedObject, className, methodName, paramValues, thrownException, returnValue, siteId, true);
    }

    private void produce(Object invokedObject, String className, String methodName, Object[] paramValues,
                         Throwable thrown, Object returnValue, int siteId, boolean onEnd) {
        // Threads that CustomActivityUtil reports as special are left alone before any lookup is
        // made.
        if (CustomActivityUtil.isSpecialThread()) {
            return;
        }
        // Declared outside the try so the error handler below receives the transaction when it was
        // found before the failure.
        TransactionContext5 current = null;
        try {
            ExitCallConfig config = CustomActivityUtil.findPojoConfigAt(siteId);
            // Example: a configuration captured on method end makes the begin call (onEnd false)
            // return here and the end call (onEnd true) proceed; a site with no configuration
            // returns on both calls.
            if (config == null || config.isCapturedOnMethodEnd() != onEnd) {
                return;
            }
            current = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
            // With no transaction on this thread nothing is written to the object, and only a
            // debug message records it.
            if (current == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("no transaction to correlate the activity of " + className + "." + methodName + " with");
                }
                return;
            }
            if (config.isNamedActivity()) {
                CustomActivityUtil.runNamedActivity(config.getActivity(), current, invokedObject, className, methodName,
                        paramValues, thrown, returnValue, config, LOGGER);
            } else {
                CustomActivityUtil.runCustomActivity(config.getActivity(), current, current.getRecord(), invokedObject,
                        className, methodName, paramValues, thrown, returnValue, config, LOGGER);
            }
        } catch (Throwable t) {
            // Every Throwable is caught here and handed to handleInterceptorError, with current
            // possibly still null, instead of leaving the interceptor by an exception.
            handleInterceptorError(invokedObject, className, methodName, paramValues, LOGGER.isDebugEnabled(), current,
                    "custom activity producer failed", t, LOGGER);
        }
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.ACTIVITY_PRODUCER_ENTRY;
    }

    @Override
    public String getName() {
        return "ActivityProducerEntryInterceptor";
    }

    @Override
    public String getDescription() {
        return "writes the transaction's correlation onto the object of a custom activity's producer";
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The parameters, the end call and the return value are all requested because the activity
        // code receives all three, and end-captured configurations need the return value.
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
}
