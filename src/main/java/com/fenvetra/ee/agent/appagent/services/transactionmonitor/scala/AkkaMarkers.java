/*
 * Holds one constant for AkkaMarkerInterceptor, boxed as an Integer, in a class that cannot be
 * instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * The protobuf field number (a read tag shifted right by 3) of the Akka remote envelope field before which
 * AkkaMarkerInterceptor marks the thread. The first commit's number is not in the tree (like its class and method
 * names): 0 is no field number (they start at 1), so no marker is ever seen.
 */
final class AkkaMarkers {
    static final Integer markerTag = Integer.valueOf(0);

    private AkkaMarkers() {
    }
}
