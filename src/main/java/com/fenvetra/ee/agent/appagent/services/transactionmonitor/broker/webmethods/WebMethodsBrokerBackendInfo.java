package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * The backend of an event published to a webMethods Broker (WebMethodsBrokerExitInterceptor): a custom exit call
 * named, and identified, by the broker its record names ({@link WebMethodsBrokerTransactionState}).
 */
public class WebMethodsBrokerBackendInfo extends AbstractExitCallProcessor {

    @Override
    public void reportExit(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown,
                           Object returnValue, ExitCallFrame frame, TransactionRecord record) {
        processExitCall(invokedObject, className, methodName, params, thrown, returnValue, record, brokerOf(record));
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord record, Object invokedObject) {
        return brokerOf(record);
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord record, Object invokedObject) {
        return brokerOf(record);
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] params, Throwable thrown, Object returnValue,
                                                                TransactionRecord record) {
        return Collections.singletonMap(CustomExitCall.NAME_KEY, brokerOf(record));
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] params,
                                         Throwable thrown, Object returnValue, TransactionRecord record,
                                         Map<String, String> identifyingProperties, Map<String, String> extraProperties) {
        return brokerOf(record);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    private static String brokerOf(TransactionRecord record) {
        return record instanceof WebMethodsBrokerTransactionState
                ? ((WebMethodsBrokerTransactionState) record).getBrokerName() : null;
    }
}
