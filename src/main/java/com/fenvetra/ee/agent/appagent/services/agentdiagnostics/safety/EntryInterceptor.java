/*
 * Subclasses give the capacity and the stop behaviour. isValidIndex accepts 0 up to capacity minus
 * one: with capacity 8, indexes 0 to 7 pass, while 8 and -1 fail. The capacity is a short, so no
 * index above 32766 ever passes.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * A tracker of the agent's own failures kept per index (a site or rule ordinal): it says how many indexes it holds,
 * and drops what it tracked when it is stopped.
 */
abstract class EntryInterceptor {

    /** @return how many indexes the tracker holds; an index must be below it */
    public abstract short getCapacity();

    /** Forgets everything tracked. */
    public abstract void stop();

    /** @return whether the index is one the tracker holds */
    protected boolean isValidIndex(int index) {
        return index >= 0 && index < getCapacity();
    }
}
