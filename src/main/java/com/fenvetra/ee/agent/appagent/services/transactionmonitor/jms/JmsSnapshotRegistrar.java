/*
 * Wraps the snapshot manager it is given and adds one named-call mapping to it each time register
 * is called; construction registers nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Tells the snapshot service, when the JMS entry points are instrumented, that the message listener method the
 * registrar binds ({@link JmsMonitorRegistrar#METHOD_NAME}) stands for JMS listener calls in a call graph.
 */
class JmsSnapshotRegistrar {

    private final SnapshotManager snapshots;

    JmsSnapshotRegistrar(SnapshotManager snapshots) {
        this.snapshots = snapshots;
    }

    void register() {
        // Takes the method name from the JMS registrar's constant, so the two stay in step if that
        // name changes.
        snapshots.registerNamedExitCall(JmsMonitorRegistrar.METHOD_NAME, CallType.JMS_MESSAGE_LISTENER);
    }
}
