/*
 * A contract for reading a web-service call's target: three getters every implementation supplies,
 * plus optional ones whose defaults return null, so an implementation overrides only what its
 * framework provides.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * What a web-service exit call is made to, read from the intercepted call: the service, its operation and the
 * transport URL name the backend ({@link BaseExitCallResolver}) and the snapshot's exit call ({@link WebServiceExitPoint}).
 * The further values are those a backend rule may also identify the call by; a call that has none answers null.
 */
public interface CallContext {

    String getServiceName();

    String getOperationName();

    String getTransportUrl();

    /**
     * Optional: returns null unless an implementation overrides it.
     */
    default String getThirdValue() {
        return null;
    }

    default String getFourthValue() {
        return null;
    }

    /** Text that follows the service name in the snapshot's exit call detail; null when there is none. */
    default String getDetailSuffix() {
        return null;
    }
}
