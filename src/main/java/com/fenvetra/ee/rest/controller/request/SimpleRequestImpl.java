/*
 * Builds a request that names no machine, or a reply read from raw body text rather than from a
 * ControllerResponse.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * A request that names no machine, such as asking the controller for its time; the reply's timestamp is the
 * controller's clock.
 */
public class SimpleRequestImpl extends BaseRequest {

    public SimpleRequestImpl(String host, int port, AgentLogger log) {
        super(host, port, null, log);
    }

    /**
     * Reads a reply from its body.
     */
    public SimpleRequestImpl(String body, AgentLogger log) throws ControllerException {
        super(log);
        // Any failure while parsing or populating, not only an XML error, is wrapped in a
        // ControllerException that keeps the cause.
        try {
            populate(XmlUtil.parse(body));
        } catch (Exception e) {
            throw new ControllerException("unreadable reply from the controller", e);
        }
    }
}
