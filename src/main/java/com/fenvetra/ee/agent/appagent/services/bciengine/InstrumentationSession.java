/*
 * Keeps two sets of bindings: committed, which the engine last received, and pending, the batch
 * being edited. Every edit first opens a batch if none is open, copying committed into pending, so
 * a batch always starts from the last commit. Commit diffs the two sets, sends the additions and
 * removals to the interceptor registry, then folds them into committed. Methods that touch the
 * sets are synchronized on the session, while hook registration bypasses the batch entirely.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHookBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A service's own set of bindings, changed in batches: begin, add and remove bindings, commit. Commit hands the
 * difference to the engine, which weaves classes loaded from then on and retransforms the loaded classes that the
 * change concerns (unless the session was made without retransformation).
 */
public class InstrumentationSession {

    private final Logger logger;
    private final InstrumentationContext context;
    private final boolean retransform;
    /**
     * LinkedHashSet keeps insertion order, so the added and removed sets passed on keep the order
     * in which bindings were first added.
     */
    private final Set<InterceptorBinding> committed = new LinkedHashSet<InterceptorBinding>();
    private final Set<InterceptorBinding> pending = new LinkedHashSet<InterceptorBinding>();
    /**
     * Whether a batch is in progress; commit clears it, so the next edit starts a fresh batch from
     * committed.
     */
    private boolean open;

    public InstrumentationSession(Logger logger, InstrumentationContext context) {
        this(logger, context, true);
    }

    public InstrumentationSession(Logger logger, InstrumentationContext context, boolean retransform) {
        this.logger = logger;
        this.context = context;
        this.retransform = retransform;
    }

    /** Starts a batch from the bindings committed so far. */
    public synchronized void begin() {
        pending.clear();
        pending.addAll(committed);
        open = true;
    }

    public synchronized void addBinding(InterceptorBinding binding) {
        ensureOpen();
        pending.add(binding);
    }

    /** Registers a class-load hook with the engine (its HookRegistry); hooks are not part of the batch. */
    public void add(ClassHookBinding hook) {
        // Not synchronized, and not undone by a later reset or commit.
        context.getHookRegistry().registerHook(hook);
    }

    public synchronized void removeBinding(InterceptorBinding binding) {
        ensureOpen();
        pending.remove(binding);
    }

    /** Drops every binding from the batch, so that what is added next replaces them. */
    public synchronized void reset() {
        ensureOpen();
        pending.clear();
    }

    /**
     * Applies the batch: the engine gets the bindings added and removed since the last commit. Returns whether there
     * was such a change.
     */
    public synchronized boolean commit() throws InstrumentationException {
        ensureOpen();
        // For example, committed {A, B} and pending {B, C} give added {C} and removed {A}.
        Set<InterceptorBinding> added = new LinkedHashSet<InterceptorBinding>(pending);
        added.removeAll(committed);
        Set<InterceptorBinding> removed = new LinkedHashSet<InterceptorBinding>(committed);
        removed.removeAll(pending);
        // Closed even when nothing changed, so any later edit starts again from committed.
        open = false;
        if (added.isEmpty() && removed.isEmpty()) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("commit: +" + added + " -" + removed);
        }
        // Committed is updated only after update returns; if update throws, committed keeps the
        // old bindings while the batch is already closed, so the next edit starts over from the
        // old set.
        context.getInterceptorRegistry().update(added, removed, retransform);
        committed.removeAll(removed);
        committed.addAll(added);
        return true;
    }

    /** The engine this session's batches go to. */
    public InstrumentationContext getContext() {
        return context;
    }

    /** The bindings of the last commit. */
    public synchronized Set<InterceptorBinding> getBindings() {
        return Collections.unmodifiableSet(new LinkedHashSet<InterceptorBinding>(committed));
    }

    private void ensureOpen() {
        if (!open) {
            begin();
        }
    }
}
