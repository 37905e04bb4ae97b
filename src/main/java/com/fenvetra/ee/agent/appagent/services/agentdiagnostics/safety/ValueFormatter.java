/*
 * An engine listener that ties the failure tracker's per-class sets of site ids to reweaving. When
 * a class is processed, its entry is removed from the shared map and the tracker forgets the
 * class. Then the interceptor registry unregisters the engine context the event came with.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;

/**
 * Told by the engine when a class the failure tracker holds is woven again: the interceptors taken off its failing
 * methods stay off them from then on, so the tracker lets the class go and the listener leaves it. The listeners of
 * one tracker are equal, so that a class is registered once whatever the number of reports.
 */
class ValueFormatter implements BciEventListener {

    private final ActiveRequestMap<String, ConcurrentSet<Integer>> counts;
    private final FailureTracker tracker;

    ValueFormatter(ActiveRequestMap<String, ConcurrentSet<Integer>> counts, FailureTracker tracker) {
        this.counts = counts;
        this.tracker = tracker;
    }

    public void classProcessed(BciClassContext classContext, BciContext context) {
        // remove doubles as the membership test: the tracker is told only when an entry was there,
        // so a repeated event for the same class leaves the tracker alone.
        if (counts.remove(classContext.getClassName()) != null) {
            tracker.untrack(classContext.getClassName());
        }
        // This runs for every processed class, whether it was tracked or not.
        SafetyHandler.getBciRegistry().getInterceptorRegistry().unregister(context);
    }

    public void pointProcessed(BciClassContext classContext, BciInstrumentationPoint point,
                               BciTransformation transformation, BciContext context) {
        // only the class matters: the engine tells of each class once, before its methods
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the tracker's identity, not on the map, so two listeners built for one
        // tracker count as one. hashCode matches this by using the tracker's identity hash.
        return o instanceof ValueFormatter && ((ValueFormatter) o).tracker == tracker;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(tracker);
    }
}
