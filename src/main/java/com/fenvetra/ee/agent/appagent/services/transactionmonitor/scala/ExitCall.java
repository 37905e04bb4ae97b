package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * The backend of an actor's message (AkkaExitPointInterceptor): a custom exit call named, and identified, by the
 * receiving actor, reported under that name as a custom exit point's call is.
 */
final class ExitCall extends AbstractExitCallProcessor {

    @Override
    public void reportExit(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown,
                           Object returnValue, ExitCallFrame frame, TransactionRecord record) {
        processExitCall(invokedObject, className, methodName, params, thrown, returnValue, record, targetOf(record));
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord record, Object invokedObject) {
        return targetOf(record);
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord record, Object invokedObject) {
        return targetOf(record);
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] params, Throwable thrown, Object returnValue,
                                                                TransactionRecord record) {
        return Collections.singletonMap(CustomExitCall.NAME_KEY, targetOf(record));
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] params,
                                         Throwable thrown, Object returnValue, TransactionRecord record,
                                         Map<String, String> identifyingProperties, Map<String, String> extraProperties) {
        return targetOf(record);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    private static String targetOf(TransactionRecord record) {
        return record instanceof ExitPointState ? ((ExitPointState) record).getTargetName() : null;
    }
}
