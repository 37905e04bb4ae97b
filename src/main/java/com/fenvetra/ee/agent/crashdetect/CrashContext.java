/*
 * Immutable settings for reporting one crash: the controller's host, port and SSL flag, the
 * account, the crash-file directory, and the environment that schedules upload retries.
 * reportCrash writes the crash only as a warning to the reporter's logger, adding the upload
 * answers when a map of them is given.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.Map;

/**
 * Where crash reports go: the controller that receives the crash files, the account the process ran under,
 * the crash-file location it was started with, and the environment that schedules upload retries.
 */
public class CrashContext {
    private final String controllerHost;
    private final int controllerPort;
    private final boolean sslEnabled;
    private final String accountName;
    private final String crashFileDir;
    private final EnvironmentInfo environment;

    public CrashContext(String controllerHost, int controllerPort, boolean sslEnabled, String accountName,
                        String crashFileDir, EnvironmentInfo environment) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.sslEnabled = sslEnabled;
        this.accountName = accountName;
        this.crashFileDir = crashFileDir;
        this.environment = environment;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getCrashFileDir() {
        return crashFileDir;
    }

    public EnvironmentInfo getEnvironment() {
        return environment;
    }

    /**
     * Records the crash once its files are handled: the facts about it and, per uploaded file, the controller's
     * answer (null when nothing was uploaded).
     */
    public void reportCrash(CrashReporter reporter, Map<String, String> crashInfo, Map<String, String> uploadStatus,
                            String createdTimeStr, long createdTime) {
        // Uses the reporter's logger field directly, so CrashReporter must expose it within this
        // package. Both the readable and the numeric start time are printed, and a null
        // uploadStatus leaves out the uploads part.
        reporter.logger.warn("crash of a process started " + createdTimeStr + " (" + createdTime + "): " + crashInfo
                + (uploadStatus != null ? ", uploads " + uploadStatus : ""));
    }
}
