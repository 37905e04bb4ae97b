/*
 * Carries a node's error-detection settings as read-only values: which exceptions and logger
 * messages to ignore, by name or by StringMatch pattern, which redirect pages and HTTP return
 * codes are involved, how much of a stack trace to keep, and which logging frameworks to capture
 * or disable. Every field has only a getter, so nothing in this class changes a value once it is
 * filled.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ErrorConfiguration {

    /**
     * Array fields stay null, not empty, when nothing filled them, so code that loops over them
     * must check for null.
     */
    private CustomLoggerDefinition[] customerLoggerDefinitions;
    private ErrorRedirectPage[] errorRedirectPages;
    private HttpErrorReturnCode[] httpErrorReturnCodes;
    private StringMatch[] ignoreExceptionMsgPatterns;
    private String[] ignoreExceptions;
    private StringMatch[] ignoreLoggerMsgPatterns;
    private String[] ignoreLoggerNames;
    /**
     * Both int limits are 0 when unset, and nothing here checks their range, so a reader decides
     * what 0 or a negative value means.
     */
    private int maxFramesInRootCause;
    private int stackTraceLineLimit;
    /**
     * The boolean switches default to false, so an unfilled configuration disables no logging
     * framework.
     */
    private boolean captureLoggerErrorAndFatalMessages;
    private boolean disableJavaLogging;
    private boolean disableLog4JLogging;
    private boolean disableSLF4JLogging;
    private boolean markTransactionAsErrorOnErrorMessageLog;

    public CustomLoggerDefinition[] getCustomerLoggerDefinitions() {
        return customerLoggerDefinitions;
    }

    public ErrorRedirectPage[] getErrorRedirectPages() {
        return errorRedirectPages;
    }

    public HttpErrorReturnCode[] getHttpErrorReturnCodes() {
        return httpErrorReturnCodes;
    }

    public StringMatch[] getIgnoreExceptionMsgPatterns() {
        return ignoreExceptionMsgPatterns;
    }

    public String[] getIgnoreExceptions() {
        return ignoreExceptions;
    }

    public StringMatch[] getIgnoreLoggerMsgPatterns() {
        return ignoreLoggerMsgPatterns;
    }

    public String[] getIgnoreLoggerNames() {
        return ignoreLoggerNames;
    }

    public int getMaxFramesInRootCause() {
        return maxFramesInRootCause;
    }

    public int getStackTraceLineLimit() {
        return stackTraceLineLimit;
    }

    public boolean isCaptureLoggerErrorAndFatalMessages() {
        return captureLoggerErrorAndFatalMessages;
    }

    public boolean isDisableJavaLogging() {
        return disableJavaLogging;
    }

    public boolean isDisableLog4JLogging() {
        return disableLog4JLogging;
    }

    public boolean isDisableSLF4JLogging() {
        return disableSLF4JLogging;
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return markTransactionAsErrorOnErrorMessageLog;
    }
}
