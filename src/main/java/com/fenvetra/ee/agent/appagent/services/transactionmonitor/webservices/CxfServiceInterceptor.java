/*
 * A web-service entry point whose names come from CxfPathNaming.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * The CXF service entry that {@link WebServiceNamingConfig} binds on CXF's service invocation: a web-service entry
 * named by the path of the request CXF serves ({@link CxfPathNaming}).
 */
public class CxfServiceInterceptor extends WebServiceEntryPoint {

    /**
     * One rule instance is shared by all interceptors, since CxfPathNaming keeps no per-instance
     * state.
     */
    private static final InstrumentationRule rule = new CxfPathNaming();

    @Override
    protected InstrumentationRule createRule() {
        return rule;
    }
}
