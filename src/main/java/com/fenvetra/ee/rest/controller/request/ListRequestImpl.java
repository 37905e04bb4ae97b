/*
 * Builds a request to a machine on a host and port whose only content is the given named values,
 * put under the group name "header".
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.logging.AgentLogger;
import java.util.List;

/**
 * A request that carries a list of named values, such as headers to pass on.
 */
public class ListRequestImpl extends BaseRequest {

    public ListRequestImpl(String host, int port, String machineId, AgentLogger log, List<NameValuePair> headers) {
        super(host, port, machineId, log);
        putObjects("header", headers);
    }
}
