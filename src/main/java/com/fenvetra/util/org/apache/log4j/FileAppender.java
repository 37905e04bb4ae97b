/*
 * Rewrites a relative file name given to setFile so it lies under the directory last passed to
 * setAgentLogDir; for example, the directory logs and the file agent.log give logs/agent.log.
 * Absolute names, a null name, and any name set before a directory is known pass through
 * unchanged.
 */
package com.fenvetra.util.org.apache.log4j;

import java.io.File;

/**
 * The agent's file appender: a log4j file appender whose relative file names are resolved against the agent's log
 * directory ({@link #setAgentLogDir}, set by the proxy's start before its log4j configuration is read).
 */
public class FileAppender extends org.apache.log4j.FileAppender {

    /**
     * Volatile, so a directory set on one thread is seen by appenders configured on another.
     */
    private static volatile String agentLogDir;

    public static void setAgentLogDir(String logDir) {
        agentLogDir = logDir;
    }

    @Override
    public void setFile(String file) {
        // Read once, so the check and the join below use the same value.
        String logDir = agentLogDir;
        if (file != null && logDir != null && !new File(file).isAbsolute()) {
            file = new File(logDir, file).getPath();
        }
        super.setFile(file);
    }
}
