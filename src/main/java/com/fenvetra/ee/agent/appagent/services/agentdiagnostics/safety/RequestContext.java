/*
 * Holds one shared reporter whose methods all return at once and keep no state, so a single
 * instance can serve every thread.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The reporter SafetyGuard holds while safety is not initialised or has been reset: it drops every report.
 */
final class RequestContext {

    /**
     * Being stateless, this one instance can stand in again after every reset without being
     * rebuilt.
     */
    static final NameFormatter NOOP = new NameFormatter() {
        public void report(boolean disabled, String className, String methodName, int siteId, Class declaringClass) {
        }

        public void reportMethodError(boolean disabled, MethodExecutionEnvironment env) {
        }

        public void flush() {
        }

        public void clear() {
        }
    };

    /**
     * Private, because the class exists only to hold NOOP.
     */
    private RequestContext() {
    }
}
