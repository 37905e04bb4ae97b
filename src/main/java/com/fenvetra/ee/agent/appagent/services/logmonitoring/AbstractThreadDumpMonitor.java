/*
 * Subclasses gather ThreadDump instances in collect and pass them to addDump. addDump picks the
 * target file through getFile, appends the header, then lets writeThreads print the threads in the
 * subclass's own layout. The file is opened in append mode and closed again for each dump.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the thread dumps its subclass collects to a file: each dump is appended under a header line with its time
 * (in the given date format), category and subsystem. The path is the file, or the directory that takes a file of
 * the monitor's name. In JSON style the header is a JSON object.
 */
public abstract class AbstractThreadDumpMonitor implements LogMonitor {

    protected final AgentLogger logger;
    private final String name;
    private final String path;
    private final String subsystem;
    private final String timeFormat;
    private final String category;
    private final boolean jsonStyle;

    protected AbstractThreadDumpMonitor(AgentLogger logger, String name, String path, String subsystem,
                                        String timeFormat, String category) {
        // Plain-text headers unless the other constructor asks for JSON.
        this(logger, name, path, subsystem, timeFormat, category, false);
    }

    protected AbstractThreadDumpMonitor(AgentLogger logger, String name, String path, String subsystem,
                                        String timeFormat, String category, boolean jsonStyle) {
        this.logger = logger;
        this.name = name;
        this.path = path;
        this.subsystem = subsystem;
        this.timeFormat = timeFormat;
        this.category = category;
        this.jsonStyle = jsonStyle;
    }

    public abstract void collect();

    protected abstract void writeThreads(ThreadInfo[] threads, PrintWriter writer);

    /** @return the file the dumps are written to. */
    public File getFile() {
        File file = new File(path);
        // Decided on each call: e.g. path /logs, a directory, with name td gives /logs/td.log,
        // while any other path, existing or not, is used as the file itself.
        return file.isDirectory() ? new File(file, name + ".log") : file;
    }

    protected void addDump(ThreadDump dump) {
        File file = getFile();
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            String time = formatTime(dump.getTime());
            if (jsonStyle) {
                // The JSON header records only the number of threads; the threads follow in the
                // layout writeThreads prints.
                writer.println("{\"time\":\"" + time + "\",\"category\":\"" + category + "\",\"subsystem\":\""
                        + subsystem + "\",\"threads\":" + dump.getThreads().length + "}");
            } else {
                writer.println(time + ' ' + category + ' ' + subsystem);
            }
            writeThreads(dump.getThreads(), writer);
        } catch (IOException e) {
            // A failure to open or write is only logged, and that dump is lost.
            logger.warn("cannot write the thread dump to " + file, e);
        }
    }

    private String formatTime(long time) {
        try {
            // A new SimpleDateFormat on each call, so no formatter is shared between threads.
            return new SimpleDateFormat(timeFormat).format(new Date(time));
        } catch (RuntimeException badFormat) {
            // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException; the header
            // then shows the raw epoch milliseconds.
            return String.valueOf(time);
        }
    }
}
