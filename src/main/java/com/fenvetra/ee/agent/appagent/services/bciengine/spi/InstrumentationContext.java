/*
 * Facade over the engine. Its getters hand out the registries for bindings, class rules, method
 * rules, hooks and class groups, and the other methods control weaving: retransforming loaded
 * classes, reporting readiness and deferral, and a hot switch that turns interception off and back
 * on.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The instrumentation engine as services see it: its bindings, its class scope, and retransformation.
 */
public interface InstrumentationContext {

    InterceptorRegistry getInterceptorRegistry();

    ClassRuleRegistry getClassRules();

    /** Retransforms these loaded classes, so that they are woven again with the current bindings. */
    void retransformClasses(Class<?>[] classes);

    /** Retransforms the loaded classes of these names. */
    void retransform(String[] classNames);

    /** Whether the engine is connected to the JVM's instrumentation, weaving classes as they load. */
    boolean isReady();

    /** Whether retransformations are held back until the initial instrumentation is committed. */
    boolean isDeferRetransform();

    /**
     * Reports whether the engine is enabled; the hot switch below is what turns interception on
     * and off.
     */
    boolean isEnabled();

    /** Switches interception back on after hotDisable. */
    void hotEnable();

    /** Switches interception off: woven methods run as if they were not woven. */
    void hotDisable();

    /** Adds a listener told of each woven method and class. */
    void addEventListener(BciEventListener listener);

    /** The method matchers registered with the engine. */
    RuleRegistry getRuleRegistry();

    /** The class-load hooks. */
    HookRegistry getHookRegistry();

    /** The named class groups and their listeners. */
    ClassSetRegistry getClassSetRegistry();
}
