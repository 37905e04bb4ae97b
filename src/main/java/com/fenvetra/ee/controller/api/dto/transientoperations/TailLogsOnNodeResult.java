/*
 * Answer to a log tailing operation for one file: its matching lines or an error message.
 * Write-only; BaseRequest encodes its non-null fields for the controller.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TailLogsOnNodeResult implements ITransientOperationResult {

    private String errorMessage;
    private String[] logData;
    private String logFileName;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setLogData(String[] logData) {
        this.logData = logData;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }
}
