/*
 * Calls setChanged before each notification, so every notifyObservers call reaches the observers
 * even when nothing was marked changed.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Observable;

/**
 * Tells the observers of the snapshot settings (SnapshotService.addConfigObserver) each time they are read.
 */
class ConfigObservable extends Observable {

    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }
}
