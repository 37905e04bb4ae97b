/*
 * Has no setters; BaseRequest.decode fills the array by reflection, one element per nested entry
 * named logFilesToTail.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * The log files a log tailing session reads, each with the pattern its lines must match.
 */
public class TailLogsOnNodeParameters implements ITransientOperationParameters {

    private TailLogsOnNodeParametersFileNameAndRegex[] logFilesToTail;

    public TailLogsOnNodeParametersFileNameAndRegex[] getLogFilesToTail() {
        return logFilesToTail;
    }
}
