package com.fenvetra.ee.agent.commonservices;

/**
 * Sends batches of agent events to the controller.
 */
public interface EventSender {

    /** @return whether the batch was delivered; when not, its events are sent again with the next batch */
    boolean send(EventBatch batch);
}
