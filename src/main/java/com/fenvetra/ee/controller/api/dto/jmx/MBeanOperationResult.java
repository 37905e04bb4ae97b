/*
 * Set only through the constructor. When error is true, message carries the error text; otherwise
 * it carries the result. The default constructor leaves error false and message null.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * What invoking an MBean operation or setting an attribute gave: the result, or the error.
 */
public class MBeanOperationResult implements ITransientOperationResult {

    private boolean error;
    private String message;

    public MBeanOperationResult() {
    }

    public MBeanOperationResult(boolean error, String message) {
        this.error = error;
        this.message = message;
    }
}
