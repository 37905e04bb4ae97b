/*
 * Follows one file by polling it every five seconds. Each run reads the bytes past the last
 * complete line, splits them at newline bytes and feeds every finished line to a
 * FilteredLogBuffer. buildResult drains that buffer and attaches the latest read or close error,
 * then clears the error. readOffset is touched only by run, while errorMessage is shared between
 * run and buildResult and is volatile. stop cancels the schedule and discards any buffered lines.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class LogTailer implements Task {
    private static final Logger logger = Logger.getLogger(LogTailer.class.getName());
    /**
     * Fragments placed around exception messages in run: index 2 leads both warnings, 1 comes
     * before the file name for read failures, and 3 and 0 follow close failures.
     */
    private static final String[] messages = {decode(""), decode(""), decode(""), decode("")};
    private String logFileName;
    private final EnvironmentInfo scheduler;
    private volatile ScheduledTask scheduledTask;
    private FilteredLogBuffer filter;
    /**
     * Byte position just past the last newline consumed. Only complete lines move it forward, so a
     * partial last line is read again on the next run.
     */
    private int readOffset = 0;
    private volatile String errorMessage;

    public LogTailer(String logFileName, String regex, EnvironmentInfo scheduler) {
        this.logFileName = logFileName;
        this.filter = new FilteredLogBuffer(regex);
        this.scheduler = scheduler;
        // Scheduling from the constructor starts polling five seconds after creation and repeats
        // every five seconds; the handle is kept for stop.
        this.scheduledTask = this.scheduler.schedule(this, 5L, 5L, AgentTimeUnit.SECONDS);
    }

    public void setRegex(String regex) {
        this.filter.setRegex(regex);
    }

    public TailLogsOnNodeResult buildResult() {
        TailLogsOnNodeResult result = new TailLogsOnNodeResult();
        result.setLogFileName(this.logFileName);
        result.setLogData(this.filter.drainLines());
        // Read once into a local so the check and the set use the same value. The error is then
        // cleared, so it is reported once.
        String em = this.errorMessage;
        if (!StringUtils.isEmpty(em)) {
            result.setErrorMessage(em);
        }
        this.errorMessage = null;
        return result;
    }

    public void run() {
        RandomAccessFile f = null;
        try {
            // The file is reopened on each run and closed in the finally block, so no handle stays
            // open between polls.
            f = new RandomAccessFile(this.logFileName, "");
            int length = (int)f.length();
            // If the file shrank below readOffset, this is not positive, nothing is read and the
            // offset stays where it was.
            int remainingBytes = length - this.readOffset;
            if (remainingBytes > 0) {
                byte[] buffer = new byte[remainingBytes];
                f.seek(this.readOffset);
                int n = f.read(buffer, 0, buffer.length);
                if (n > 0) {
                    int i = 0;
                    lines:
                    while (i < n) {
                        int j = i;
                        while (true) {
                            // Byte 10 is the newline; j moves to the end of the current line.
                            if (j < n && buffer[j] != 10) {
                                ++j;
                                continue;
                            }
                            // an unterminated last line is left for the next run
                            if (j == n) break lines;
                            // The line excludes the newline itself, and a carriage return before
                            // it stays in the line. Bytes are decoded with the platform default
                            // charset.
                            String line = new String(buffer, i, j - i, Charset.defaultCharset().name());
                            this.filter.addMatchingLine(line);
                            // For example, with buffer "ab\ncd" (n = 5), "ab" is added, the offset
                            // grows by 3 and i becomes 3. j then reaches 5, so "cd" waits for its
                            // newline.
                            this.readOffset += j - i + 1;
                            i = j + 1;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ioex) {
            // Any failure, including failing to open the file, is logged and kept for the next
            // buildResult. readOffset is unchanged, so the next run covers the same range again.
            String msg = messages[2] + ioex.getMessage() + messages[1] + " " + this.logFileName;
            logger.warn(msg, ioex);
            this.errorMessage = msg;
        }
        finally {
            if (f != null) {
                try {
                    f.close();
                }
                catch (IOException closeEx) {
                    // A close failure overwrites any error left by the read.
                    String closeErrorMsg = messages[2] + closeEx.getMessage() + messages[3] + messages[0];
                    logger.warn(closeErrorMsg, closeEx);
                    this.errorMessage = closeErrorMsg;
                }
            }
        }
    }

    public void stop() {
        // Passes true to cancel, then drops the buffered lines so this tailer reports nothing
        // more.
        this.scheduledTask.cancel(true);
        this.filter.clear();
    }

    // XOR-decodes a string constant with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
