/*
 * Reads a fatal error log's leading '#' block once and caches it in header. The pid match and the
 * crash summary are both served from that cached text.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JVM's fatal error log: a text file whose leading '#' comment block names the error and the process id
 * ("pid=N").
 */
public class PrimaryCrashSource extends CrashInfoSource {
    /**
     * The word boundary keeps "ppid=12" from matching, since there is no boundary between its two
     * p's.
     */
    private static final Pattern PID = Pattern.compile("\\bpid=(\\d+)");
    private String header;

    public PrimaryCrashSource(File file, AgentLogger logger) {
        super(file, logger);
    }

    @Override
    public boolean belongsToProcess(long processId) {
        Matcher m = PID.matcher(readHeader());
        // Only the first pid= counts: with "pid=4321, tid=7" and processId 4321 this is true. A
        // digit run too long for a long makes parseLong throw NumberFormatException.
        return m.find() && Long.parseLong(m.group(1)) == processId;
    }

    @Override
    public String getCrashSummary() {
        String text = readHeader();
        // An empty header, from a file with no '#' block or one that could not be read, becomes
        // null.
        return text.length() > 0 ? text : null;
    }

    /**
     * The first block of '#' lines, without the '#' and blank lines.
     */
    private String readHeader() {
        // Once read, the text is cached even when empty or partial, so the file is never read
        // again.
        if (header != null) {
            return header;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            boolean started = false;
            while ((line = reader.readLine()) != null) {
                // Lines before the first '#' line are skipped, and the first other line after it
                // ends the block: "x", "# A", "#", "# B", "y", "# C" gives "A\nB".
                if (!line.startsWith("#")) {
                    if (started) {
                        break;
                    }
                    continue;
                }
                started = true;
                String text = line.substring(1).trim();
                if (text.length() > 0) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(text);
                }
            }
        } catch (IOException e) {
            logger.warn(file + ": " + e, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
        }
        header = sb.toString();
        return header;
    }
}
