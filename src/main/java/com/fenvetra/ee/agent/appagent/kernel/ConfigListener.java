/*
 * Calls come in pairs on each poll: first applyRequestOptions on the outgoing event, then
 * updateRules on the event parsed from the reply.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;

/**
 * Takes part in each configuration poll of the controller: it fills in its part of the request (timestamps of
 * what it already holds) before the request goes out, and reads its part of the response when it comes back.
 */
public interface ConfigListener {

    void applyRequestOptions(ConfigChangeEvent request);

    void updateRules(ConfigChangeEvent response);
}
