/*
 * Thin context wrapper around a LazyServiceInfo. Its only behaviour is a toString that embeds the
 * service info's own string form.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceInfo;

/** The data gatherers' view of a request that is a web service call: its service info, resolved when read. */
public class WebServiceContext implements ContextProvider {

    /**
     * Stored as given. Null is not rejected and would print inside the brackets as "null".
     */
    private final LazyServiceInfo serviceInfo;

    public WebServiceContext(LazyServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    @Override
    public String toString() {
        return "WebServiceContext[" + serviceInfo + "]";
    }
}
