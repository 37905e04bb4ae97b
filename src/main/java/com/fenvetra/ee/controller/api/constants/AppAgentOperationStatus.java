/*
 * Only two outcomes exist, so any status other than SUCCESSFUL is FAILED.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * The outcome of an operation the controller asked an agent to run.
 */
public enum AppAgentOperationStatus {
    SUCCESSFUL, FAILED
}
