/*
 * Lets subclasses attach the servlet entry interceptor to named servlet classes. Each registration
 * opens its own instrumentation session on the shared context, adds one binding and commits it at
 * once. Each class is therefore instrumented on its own, and one failure does not stop the others.
 * Failures are logged with the subclass's logger and simple class name rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * Base of the web-service installers that also bind the servlet entry on their framework's own servlet: the requests
 * that servlet serves are servlet entries, as any servlet's.
 */
public abstract class AbstractServletConfigurator {

    /**
     * Shared by every session this configurator opens.
     */
    private final InstrumentationContext instrumentationContext;

    protected AbstractServletConfigurator(InstrumentationContext instrumentationContext) {
        this.instrumentationContext = instrumentationContext;
    }

    protected abstract Logger getLogger();

    /** Binds the servlet entry interceptor on the servlet class's request method. */
    protected void registerServlet(String servletClassName, String methodName) {
        // Only the one method name given is bound, matched exactly.
        bindServletEntry(new MethodMatchRule(servletClassName, new StringMatch(StringMatchType.EQUALS, methodName)));
    }

    /** Binds the servlet entry interceptor on each servlet class's request methods (the servlet monitor's signatures). */
    protected void registerEntryPoints(String... servletClassNames) {
        // Each class gets its own session, so a failed commit for one class still lets the
        // following classes be bound.
        for (String servletClassName : servletClassNames) {
            bindServletEntry(new MethodMatchRule(servletClassName, ServletTransactionMonitor.matchRules));
        }
    }

    private void bindServletEntry(MethodMatchRule rule) {
        // A new session is made per binding. begin is called before the binding is added, and
        // commit applies it.
        InstrumentationSession session = new InstrumentationSession(getLogger(), instrumentationContext);
        session.begin();
        session.addBinding(new InterceptorBinding(rule, ServletInterceptor.class));
        try {
            session.commit();
        } catch (InstrumentationException e) {
            // A failed commit is logged and swallowed, so the caller never sees it.
            e.log(getLogger(), getClass().getSimpleName());
        }
    }
}
