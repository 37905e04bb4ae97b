/*
 * The live set of bindings and listener registrations: a single binding is applied at once, bulk
 * add, remove and update work on collections, and woven code resolves its numeric site id back to
 * an entry through getInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;

import java.util.Collection;

/**
 * The engine's live bindings, and the sites their rules wove.
 */
public interface InterceptorRegistry {

    /** Adds one binding and applies it at once. */
    void register(InterceptorBinding binding);

    /** Tells the context's listener of each class its call site matches, from now on. */
    void register(BciContext context);

    /**
     * BciContext equality compares site and listener, so a new context holding the same two is
     * equal to the registered one.
     */
    void unregister(BciContext context);

    void addBindings(Collection<InterceptorBinding> bindings);

    void removeBindings(Collection<InterceptorBinding> bindings);

    /**
     * Applies a batch: the removed bindings go, the added ones come, and the classes already loaded that they match
     * are retransformed when asked for (or when a binding is marked for it).
     */
    void update(Collection<InterceptorBinding> added, Collection<InterceptorBinding> removed, boolean retransform);

    /** The bindings in force. */
    Collection<InterceptorBinding> getAllBindings();

    /** The site that woven calls identify by this id, or null. */
    InstrumentationEntry getInterceptor(int siteId);
}
