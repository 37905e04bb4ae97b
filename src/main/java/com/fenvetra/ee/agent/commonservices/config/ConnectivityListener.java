/*
 * A single callback that receives each ConnectivityEvent.
 */
package com.fenvetra.ee.agent.commonservices.config;

/**
 * Told when the agent reaches the controller or loses it.
 */
public interface ConnectivityListener {

    void onConnectivityEvent(ConnectivityEvent event);
}
