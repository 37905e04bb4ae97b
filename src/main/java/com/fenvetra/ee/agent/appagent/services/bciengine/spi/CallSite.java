/*
 * Predicate on dotted class names that decides which classes a registered BciContext's listener
 * hears of.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Where a registered listener wants to hear of classes: the classes a site matches (dotted names). */
public abstract class CallSite {

    public abstract boolean matches(String className);
}
