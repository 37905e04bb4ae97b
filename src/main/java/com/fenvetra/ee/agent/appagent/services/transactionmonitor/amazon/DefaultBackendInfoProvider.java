/*
 * Exit-call processor for messaging calls, built on the messaging configuration. Every value it
 * resolves comes from the record's short name: the cache key, any runtime property value and the
 * display name. The call is reported as a CUSTOM exit point with the messaging subtype.
 * Identifying properties come from the current exit-point rule when there is one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the backend of an AWS messaging call (an SQS queue or an SNS topic) with the controller's messaging
 * discovery rules, which AmazonTransactionConfigurator hands it. The call's record holds one value, its destination
 * (the queue's URL or the topic), and every identifying property of the rule reads it.
 */
public class DefaultBackendInfoProvider extends AbstractExitCallProcessor {

    /**
     * Eager singleton created when the class loads. NullBackendInfoProvider creates its own
     * instance through the protected constructor, so the two instances are configured separately.
     */
    private static final DefaultBackendInfoProvider instance = new DefaultBackendInfoProvider();

    /**
     * Protected so that a subclass can create its own instance on the same messaging
     * configuration.
     */
    protected DefaultBackendInfoProvider() {
        super(ExitCallDefinitions.getMessagingConfig());
    }

    public static DefaultBackendInfoProvider getInstance() {
        return instance;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord txRecord, Object thisObj) {
        // Calls whose records have the same short name share a cache entry.
        return txRecord.getShortName();
    }

    @Override
    public String getRuntimeValue(ExitCallProperty configProperty, TransactionRecord txRecord, Object thisObj) {
        // Ignores which property is asked for, so every configured property gets the same value:
        // the short name.
        return txRecord.getShortName();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointSubtype() {
        return ControllerConstants.MESSAGING_TYPE;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object thisObj, String clazzName, String methodName,
                                                                Object[] paramValues, Throwable exception, Object returnVal,
                                                                TransactionRecord txRecord) {
        // With no configured rule the result is an empty map, never null. Otherwise
        // collectProperties builds the map from a fresh value array, the rule, the record and the
        // target object.
        BackendDiscoveryRule rule = getExitPoint();
        return rule == null ? new HashMap<String, String>() : collectProperties(newValueArray(), rule, txRecord, thisObj);
    }

    @Override
    protected String generateDisplayName(Object thisObj, String clazzName, String methodName, Object[] paramValues,
                                         Throwable exception, Object returnVal, TransactionRecord txRecord,
                                         Map<String, String> identifyingProperties, Map<String, String> extraIdProperties) {
        // The display name is the short name, the same value used as the cache key.
        return txRecord.getShortName();
    }
}
