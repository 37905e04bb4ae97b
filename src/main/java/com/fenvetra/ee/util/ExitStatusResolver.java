/*
 * Tails a file across calls. position remembers where the last read stopped, so each readEntry
 * opens the file, reads from there in bufferSize chunks up to maxSize bytes, advances position by
 * what it read, and closes the file. A null or empty pattern means no filter. readEntry is
 * synchronized because position is shared.
 */
package com.fenvetra.ee.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Reads a log file as it grows: each readEntry returns the text appended since the last one (at most maxSize
 * bytes), keeping only the lines that match the pattern when one is given.
 */
public class ExitStatusResolver {
    private final String path;
    private final Pattern pattern;
    private final int bufferSize;
    private final int maxSize;
    private long position;

    /** One read of the file. */
    public static final class Entry {
        private final String content;

        Entry(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    public ExitStatusResolver(String path, String pattern, int bufferSize, int maxSize) {
        this.path = path;
        this.pattern = pattern == null || pattern.length() == 0 ? null : Pattern.compile(pattern);
        this.bufferSize = Math.max(1, bufferSize);
        this.maxSize = maxSize;
    }

    public synchronized Entry readEntry() throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            long length = file.length();
            // A file now shorter than the last position has shrunk, so reading starts again from
            // the beginning.
            if (length < position) {
                position = 0;
            }
            // A maxSize of 0 or less means no cap. For example, length 500, position 200 and
            // maxSize 100 read bytes 200 to 299 and leave the rest for the next call.
            long toRead = Math.min(length - position, maxSize > 0 ? maxSize : Long.MAX_VALUE);
            byte[] data = new byte[(int) toRead];
            file.seek(position);
            int done = 0;
            while (done < data.length) {
                int n = file.read(data, done, Math.min(bufferSize, data.length - done));
                if (n < 0) {
                    break;
                }
                done += n;
            }
            position += done;
            String text = new String(data, 0, done, StandardCharsets.UTF_8);
            if (pattern == null) {
                return new Entry(text);
            }
            StringBuilder kept = new StringBuilder();
            // The read is cut by byte count, so one line can be split across two entries. find
            // keeps a line if the pattern matches anywhere in it, and each kept line ends in a
            // newline.
            for (String line : text.split("\r?\n")) {
                if (pattern.matcher(line).find()) {
                    kept.append(line).append('\n');
                }
            }
            return new Entry(kept.toString());
        } finally {
            file.close();
        }
    }
}
