/*
 * Makes Observable's protected setChanged callable, because notifyObservers does nothing until a
 * change has been marked.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Observable;

/** The service's configuration-change observers: a change is marked, then the observers are told. */
public class EventObservable extends Observable {

    public void markChanged() {
        setChanged();
    }
}
