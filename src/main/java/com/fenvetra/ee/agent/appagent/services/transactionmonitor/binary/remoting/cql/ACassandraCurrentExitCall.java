/*
 * Abstract exit call for Cassandra. Subclasses must supply six string attributes (rack, data
 * center, keyspace, host, port and cluster name) on top of the generic exit call built from the
 * interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/**
 * A call to a Cassandra cluster (over Thrift or CQL): what identifies its backend, read by
 * {@link ACassandraCurrentExitCallBackendResolver}. Each value is null when the client does not tell it.
 */
public abstract class ACassandraCurrentExitCall extends AGenericTypeCurrentExitCall {

    public ACassandraCurrentExitCall(AbstractExitPointInterceptor interceptor) {
        super(interceptor);
    }

    public abstract String getRack();

    public abstract String getDataCenter();

    public abstract String getKeyspace();

    public abstract String getHost();

    /**
     * Port is a String like the other attributes, so a subclass returns it as text, not as a
     * number.
     */
    public abstract String getPort();

    public abstract String getClusterName();
}
