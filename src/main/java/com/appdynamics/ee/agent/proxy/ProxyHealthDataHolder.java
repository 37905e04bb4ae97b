package com.appdynamics.ee.agent.proxy;

/**
 * The places in the proxy's message handling whose time {@link ProxyHealthMonitor} keeps, one timer each.
 */
public final class ProxyHealthDataHolder {
    /**
     * Only a namespace for the METRIC enum, so it is never instantiated.
     */
    private ProxyHealthDataHolder() {
    }

    /** Where a timed handling ended: BT details (no transaction, no request info, stale message, done), BT info
     * requests (no longer awaited, outdated, no transaction, done) and error reports. */
    public enum METRIC {
        BTDETAILS1, BTDETAILS2, BTDETAILS3, BTDETAILS4,
        BTINFOREQUEST2, BTINFOREQUEST3, BTINFOREQUEST4, BTINFOREQUEST5,
        ERRORS
    }
}
