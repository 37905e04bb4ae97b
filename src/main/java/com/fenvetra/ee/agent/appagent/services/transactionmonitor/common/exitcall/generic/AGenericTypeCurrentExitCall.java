/*
 * Abstract transaction record for one call of a generic exit point type, built with the
 * interceptor that created it. Subclasses supply getOldFashionedCacheKey.
 * AGenericExitTypeBackendResolver casts the record to reach it, using it both as the cache key and
 * as the display name when no discovery rule is configured.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;

/**
 * The record of one exit call of a generic exit point type (Amazon, Cassandra...): it reads what
 * identifies the backend from the client object, and the type's backend resolver asks it for those values.
 */
public abstract class AGenericTypeCurrentExitCall extends TransactionRecord {

    public AGenericTypeCurrentExitCall(AbstractExitPointInterceptor interceptor) {
        super(interceptor);
    }

    /**
     * Key under which the backend of this call is cached when the default backend definition is active.
     * @param invokedObject Instance the exit call was made on
     * @return Cache key
     */
    public abstract String getOldFashionedCacheKey(Object invokedObject);
}
