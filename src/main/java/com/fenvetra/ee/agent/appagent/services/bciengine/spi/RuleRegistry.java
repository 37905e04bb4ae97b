/*
 * Single-method callback through which services hand method matchers to whatever implements it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The method matchers services register with the engine (the servlet monitor's request methods). */
public interface RuleRegistry {

    void addMethodMatcher(MethodMatcher matcher);
}
