/*
 * Both report methods carry a disabled flag so an implementation can treat those calls apart, as
 * FallbackReporter does. RequestContext.NOOP implements every method as empty.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Where SafetyGuard hands the instrumented calls whose interceptors failed.
 */
interface NameFormatter {

    void report(boolean disabled, String className, String methodName, int siteId, Class declaringClass);

    void reportMethodError(boolean disabled, MethodExecutionEnvironment methodExecutionEnvironment);

    void flush();

    void clear();
}
