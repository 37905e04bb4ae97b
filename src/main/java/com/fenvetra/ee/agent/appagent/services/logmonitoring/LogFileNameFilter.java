/*
 * Decides by the file name alone; the directory is ignored.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of one log: its name and its rolled-over copies, which start with it.
 */
public class LogFileNameFilter implements FilenameFilter {

    private final String logName;

    public LogFileNameFilter(String logName) {
        this.logName = logName;
    }

    public boolean accept(File dir, String name) {
        // A plain, case-sensitive prefix test: for app.log it accepts app.log.1 and app.log.bak,
        // but not App.log.
        return name.startsWith(logName);
    }
}
