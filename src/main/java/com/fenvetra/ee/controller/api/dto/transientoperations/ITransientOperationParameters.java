package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * The parameters of an operation in a transient session the controller opened on a node.
 */
public interface ITransientOperationParameters {
}
