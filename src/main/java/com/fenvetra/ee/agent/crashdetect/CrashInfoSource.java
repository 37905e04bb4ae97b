/*
 * Base for a crash file paired with a logger: subclasses tell whether it belongs to a process id
 * and give its summary, while the crash time comes from the file's modification time.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;

/**
 * A file left by a crashed JVM, and what it tells of the crash: whose it is, a summary and when it happened.
 */
public abstract class CrashInfoSource {
    protected final File file;
    protected final AgentLogger logger;

    protected CrashInfoSource(File file, AgentLogger logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * Whether the file was written for the process with this id.
     */
    public abstract boolean belongsToProcess(long processId);

    /**
     * A short text about the crash, or null when the file holds none.
     */
    public abstract String getCrashSummary();

    /**
     * When the crash happened (the time the file was last written), 0 if unknown.
     */
    public long getCrashTime() {
        // File.lastModified returns 0 when the file is missing or can't be read, which gives the 0
        // for unknown.
        return file.lastModified();
    }
}
