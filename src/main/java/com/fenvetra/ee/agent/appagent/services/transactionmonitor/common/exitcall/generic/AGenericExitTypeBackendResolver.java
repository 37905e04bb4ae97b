/*
 * Base processor for generic exit point types. The constructor looks up the backend configuration
 * for the delegate's generic type. Calls are reported as CUSTOM, with that generic type as the
 * subtype, and their identity and display name come from the configured discovery rule. Without a
 * rule, the identity is an empty map and the display name falls back to the record's old-fashioned
 * cache key. Records passed in must be AGenericTypeCurrentExitCall instances, because the cache
 * key is read by casting to that type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the backend of a generic exit point type's calls. The type's default backend definition is the
 * discovery rule registered for its sub-type; subclasses read each identifying property from the call's
 * {@link AGenericTypeCurrentExitCall} in {@link #getRuntimeValue}.
 */
public abstract class AGenericExitTypeBackendResolver extends AbstractExitCallProcessor {

    private final AGenericExitPointDelegate delegate;

    public AGenericExitTypeBackendResolver(AGenericExitPointDelegate delegate) {
        // The super call runs before delegate is assigned, so the lookup uses the argument
        // directly; a null delegate fails here with NullPointerException.
        super(ExitCallDefinitions.findBackendConfig(delegate.getGenericExitPointType()));
        this.delegate = delegate;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord txRecord, Object thisObj) {
        // A record of any other class makes this cast throw ClassCastException.
        return ((AGenericTypeCurrentExitCall) txRecord).getOldFashionedCacheKey(thisObj);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointSubtype() {
        return delegate.getGenericExitPointType();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object thisObj, String clazzName, String methodName,
                                                                Object[] paramValues, Throwable exception, Object returnVal,
                                                                TransactionRecord txRecord) {
        BackendDiscoveryRule rule = getExitPoint();
        // With no rule, the result is an empty mutable map rather than null.
        if (rule == null)
            return new HashMap<String, String>();
        // A new value array is filled by collectProperties from the rule, the record and the
        // invoked object.
        return collectProperties(newValueArray(), rule, txRecord, thisObj);
    }

    @Override
    protected String generateDisplayName(Object thisObj, String clazzName, String methodName, Object[] paramValues,
                                         Throwable exception, Object returnVal, TransactionRecord txRecord,
                                         Map<String, String> identifyingProperties, Map<String, String> extraIdProperties) {
        BackendDiscoveryRule rule = getExitPoint();
        if (rule == null)
            return getOldFashionedCacheKey(txRecord, thisObj);
        List<String> names = new ArrayList<String>();
        // Collects the names of the rule's identity matchers in order, skipping null entries; for
        // example, matchers host, null, port give host, port.
        for (ExitCallProperty property : rule.getIdentityMatchers())
            if (property != null)
                names.add(property.getName());
        // extraIdProperties is not used; null is passed in that argument's place.
        return buildDisplayName(names.toArray(new String[0]), null, identifyingProperties, rule);
    }
}
