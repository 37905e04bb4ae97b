/*
 * Gives the exit-point subtype names a backend discovery config may use. Each one is an alias of a
 * ControllerConstants value, so it stays equal to the controller's own name for that exit call
 * type.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.ControllerConstants;

/**
 * The exit-point subtypes a backend discovery config of the controller may name, for which the agent builds its own
 * default rule: the controller's names of the exit call types.
 */
public final class ExitPointSubTypes {

    public static final String JDBC = ControllerConstants.JDBC_TYPE;
    public static final String HTTP = ControllerConstants.HTTP_TYPE;
    public static final String RMI = ControllerConstants.RMI_TYPE;
    public static final String WEB_SERVICE = ControllerConstants.WEB_SERVICE_TYPE;
    public static final String JMS = ControllerConstants.JMS_TYPE;
    public static final String CACHE = ControllerConstants.CACHE_TYPE;

    private ExitPointSubTypes() {
    }
}
