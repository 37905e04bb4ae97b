/*
 * Lets code handle a transient operation without depending on TransientEventData: the session,
 * operation and parameters come from the controller, and the node answers by setting results
 * through setData or a failure through setExceptionMessage.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * A transient operation the controller asks of a node (an MBean query, a log tail...) within a session, and the
 * results the node answers it with.
 */
public interface TransientEvent {

    String getSessionId();

    void setSessionId(String sessionId);

    TransientOperationConstants.SESSION_TYPE getSessionType();

    void setSessionType(TransientOperationConstants.SESSION_TYPE sessionType);

    String getOpId();

    void setOpId(String opId);

    String getOperation();

    void setOperation(String operation);

    /**
     * Parameters are exposed read-only here; the interface offers no setter for them.
     */
    ITransientOperationParameters[] getNvpList();

    ITransientOperationResult[] getData();

    void setData(ITransientOperationResult[] data);

    void setExceptionMessage(String exceptionMessage);
}
