/*
 * Two nested enums: SESSION_TYPE lists four session kinds and OPERATIONS lists five operations.
 * Nothing here pairs an operation with a session type, so which operations go with which session
 * is decided by the code that uses them.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * The kinds of transient operation sessions the controller opens on a node, and the operations they carry.
 */
public class TransientOperationConstants {

    public enum SESSION_TYPE {
        JMX, BT_DISCOVERY, METRIC_STREAM, LOGS
    }

    public enum OPERATIONS {
        QUERY, EXEC, SET_ATTR, GET_MBEAN_SERVER_DOMAINS, LOGS_TAIL_LOG
    }
}
