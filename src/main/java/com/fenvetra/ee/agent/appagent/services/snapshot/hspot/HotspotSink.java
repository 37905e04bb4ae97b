/*
 * Callbacks for woven hotspot methods, all keyed by the index a method was registered under; exit
 * errors add a short code.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/** Takes the events of the hotspot methods: one woven under an index, its exit point, its exit errors. */
interface HotspotSink {

    void onMethodEntry(String className, String methodName, int index);

    void onMethodExit(String className, String methodName, int index);

    void onExitPoint(int index);

    void onExitError(int index, short error);
}
