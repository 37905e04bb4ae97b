/*
 * Captures everything one crash upload needs and, each time it runs, hands it unchanged to the
 * reporter's retryUpload. The list and map are held by reference, so changes made elsewhere before
 * a run are what gets retried.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.javaspecific.Task;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The scheduled retry of a crash upload that failed; the reporter cancels it once the upload went through or
 * was given up.
 */
class UploadTask implements Task {
    private final CrashReporter reporter;
    private final CrashContext crashContext;
    private final List<File> uploadFiles;
    private final Map<String, String> crashInfo;
    private final String crashTimeStr;
    private final long crashTime;

    UploadTask(CrashReporter reporter, CrashContext crashContext, List<File> uploadFiles, Map<String, String> crashInfo,
               String crashTimeStr, long crashTime) {
        this.reporter = reporter;
        this.crashContext = crashContext;
        this.uploadFiles = uploadFiles;
        this.crashInfo = crashInfo;
        this.crashTimeStr = crashTimeStr;
        this.crashTime = crashTime;
    }

    /**
     * Any exception from retryUpload propagates to whatever runs this task.
     */
    public void run() {
        reporter.retryUpload(crashContext, uploadFiles, crashInfo, crashTimeStr, crashTime);
    }
}
