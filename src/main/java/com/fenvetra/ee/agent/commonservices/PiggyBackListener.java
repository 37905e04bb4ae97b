/*
 * The callback receives the whole piggyback object and picks out the parts it handles.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

/**
 * Handed the data the controller sends along with its replies, such as transient operation sessions.
 */
public interface PiggyBackListener {

    void onPiggyBack(ResponsePiggyBackObject piggyBackObject);
}
