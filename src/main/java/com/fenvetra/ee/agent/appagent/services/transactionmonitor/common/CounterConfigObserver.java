/*
 * Reacts to every notification in the same way, whatever the source or the change argument carry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Observable;
import java.util.Observer;

/**
 * Re-reads the limits of the request counters when the snapshot settings change: those of one counter, or of all
 * when none is given.
 */
class CounterConfigObserver implements Observer {

    private final RequestCounter counter;

    CounterConfigObserver(RequestCounter counter) {
        this.counter = counter;
    }

    public void update(Observable source, Object change) {
        // A counter given as null at construction makes this observer reinitialize every counter
        // instead of resetting a single one.
        if (counter == null) {
            RequestCounter.reinitializeAll();
        } else {
            counter.reset();
        }
    }
}
