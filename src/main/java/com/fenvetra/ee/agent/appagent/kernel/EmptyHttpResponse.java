/*
 * Passes 0 and two nulls to ControllerResponse; being package-private, it is built only within
 * this package.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.spi.ControllerResponse;

/**
 * The reply of a request that is not sent: no status, no body.
 */
class EmptyHttpResponse extends ControllerResponse {

    EmptyHttpResponse() {
        super(0, null, null);
    }
}
