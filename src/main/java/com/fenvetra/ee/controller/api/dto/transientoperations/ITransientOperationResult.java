package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * What an operation in a transient session returns to the controller.
 */
public interface ITransientOperationResult {
}
