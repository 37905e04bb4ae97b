/*
 * The callback through which scheduled transient operations return their results in bulk.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.TransientEventData;
import java.util.Collection;

/**
 * Takes the results of transient operations up to the controller.
 */
public interface ServiceUplinkChannel {

    void sendResults(Collection<TransientEventData> results);
}
