/*
 * Turns interceptor failures into per-site counts in the RuleKindMap given at construction, and
 * that map suppresses a site's interceptors once its count reaches the rule limit. A call flagged
 * as disabled is counted at once. Any other call takes the inherited report path. On that path
 * dispatch counts it only while the inherited error flag is up.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * The reporter SafetyGuard switches to when suppression is enabled and an error flag was raised: every failing call
 * it is handed counts for its site, and the site's interceptors are suppressed once the rule limit is reached.
 */
final class FallbackReporter extends ErrorReporter {

    FallbackReporter(RuleKindMap handler, SafetyConfig config) {
        super(handler, config);
    }

    @Override
    public void report(boolean disabled, String className, String methodName, int siteId, Class declaringClass) {
        // A disabled call skips the inherited handling and goes straight to the counts.
        if (disabled) {
            reportViolation(className, methodName, siteId);
        } else {
            super.report(false, className, methodName, siteId, declaringClass);
        }
    }

    @Override
    protected void dispatch(String className, String methodName, int siteId, Class declaringClass) {
        // While the error flag is down, the call is dropped here and nothing is counted.
        if (isErrorFlagRaised()) {
            reportViolation(className, methodName, siteId);
        }
    }

    @Override
    protected void reportViolation(String className, String methodName, int siteId) {
        // The map may be absent, and then nothing is recorded.
        if (handler != null) {
            handler.record(className, methodName, siteId);
        }
    }
}
