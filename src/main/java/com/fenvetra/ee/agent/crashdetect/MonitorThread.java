/*
 * Drains a relaunched process's output into the reporter's log on its own thread, one log line per
 * output line, then waits for the process to end and logs its exit code.
 */
package com.fenvetra.ee.agent.crashdetect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Follows a process that the reporter relaunched: logs its output and, when it ends, its exit code.
 */
class MonitorThread extends Thread {
    private final CrashReporter reporter;
    private final Process process;

    MonitorThread(CrashReporter reporter, ThreadGroup group, String name, Process process) {
        super(group, name);
        this.reporter = reporter;
        this.process = process;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                // readLine returns null only at end of stream, so the loop runs until the child
                // closes its output, normally when it exits.
                while ((line = reader.readLine()) != null) {
                    reporter.logger.info(getName() + ": " + line);
                }
            } finally {
                reader.close();
            }
            // Waiting only after the stream is drained keeps the child from stalling on a full
            // output pipe.
            reporter.logger.info(getName() + " exit " + process.waitFor());
        } catch (IOException e) {
            reporter.logger.warn(getName() + ": " + e, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the thread's owner; the exit code is then not
            // logged.
            Thread.currentThread().interrupt();
        }
    }
}
