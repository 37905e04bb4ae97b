/*
 * Fixes the MongoDB exit-call behaviour that subclasses share. The backend resolver and the exit
 * point name both come from the delegate instance the kernel created, and the exit point type is
 * always CUSTOM. Entry and exit state capture is switched off for every site, so subclasses only
 * add how an exit call's record is made.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The MongoDB exit calls: custom exit calls of the MongoDB exit point, whose backend is resolved by the exit point's
 * resolver (MongoDBExitPointDelegate). The calls carry no state captured at the intercepted method's begin or end:
 * the command listener's events hand it over.
 */
public abstract class ExitPointInterceptor extends AbstractExitPointInterceptor {

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object invokedObject, String className, String methodName,
                                                        Object[] params, Throwable thrown, Object returnValue,
                                                        ExitCallFrame frame, TransactionRecord record) {
        // Reads the delegate on every call because it exists only after the kernel has constructed
        // it; until then the handler is null.
        MongoDBExitPointDelegate delegate = MongoDBExitPointDelegate.getInstance();
        return delegate == null ? null : delegate.getBackendResolver();
    }

    @Override
    protected boolean shouldCaptureEntry(int siteId) {
        // False for every siteId; the site id is never looked at.
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int siteId) {
        return false;
    }

    @Override
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] params,
                                     Throwable thrown, Object returnValue, TransactionContext5 transaction, int siteId) {
        // shouldCaptureEntry/shouldCaptureExit are false: never called
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        MongoDBExitPointDelegate delegate = MongoDBExitPointDelegate.getInstance();
        // Falls back to the superclass's name while no delegate exists, so calls seen before the
        // delegate is constructed still get a name.
        return delegate == null ? super.getExitPointName() : delegate.getGenericExitPointType();
    }
}
