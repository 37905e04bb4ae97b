/*
 * Adds to InstrumentationContext the two operations the transaction monitor needs: committing its
 * initial bindings and setting the prefixes of classes never to weave.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The engine as the transaction monitor drives it: after its initial bindings are registered, it commits them,
 * which retransforms at once the loaded classes they match.
 */
public interface IBciEngine extends InstrumentationContext {

    /**
     * Call once the initial bindings are registered.
     */
    void commitInstrumentation();

    /** Class-name prefixes of the classes never to weave from now on (the transaction monitor's class filter). */
    void setExcludedClasses(java.util.List<String> prefixes);
}
