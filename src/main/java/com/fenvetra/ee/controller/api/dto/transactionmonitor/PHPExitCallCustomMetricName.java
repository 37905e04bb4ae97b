/*
 * Names the four custom metrics a PHP exit call can report.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The custom metrics of a PHP exit call.
 */
public enum PHPExitCallCustomMetricName {
    READ, WRITE, READ_WRITE, MISC
}
