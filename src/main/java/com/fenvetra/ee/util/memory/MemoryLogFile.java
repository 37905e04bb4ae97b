/*
 * Appends each scan result as a tab-separated line of time, id, name and byte size.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** A file in the agent's log folder where memory scans write one line per measured object. */
public class MemoryLogFile {
    static final String FILE_NAME = "memory-scans.log";

    private final AgentLogger logger;
    private final File file;

    public MemoryLogFile(AgentLogger logger, String logsDir) {
        this.logger = logger;
        this.file = new File(logsDir, FILE_NAME);
    }

    /**
     * Synchronized so that concurrent scans do not mix their lines; the file is opened for
     * appending and closed on every call.
     */
    public synchronized void record(String name, long id, long size) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file, true));
            try {
                out.println(Clock.now() + "\t" + id + "\t" + name + "\t" + size);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logger.warn("cannot write " + file, e);
        }
    }
}
