/*
 * Keeps at most 256 text lines and, when a regex is set, admits only lines that the regex matches
 * in full. Each regex change, the one made by the constructor included, queues three marker lines
 * around a description of the new filter, so drained output shows where the filter changed. The
 * public methods that change state are synchronized, and the private enqueue is called only from
 * them, so trimming and adding are not interleaved. drainLines hands back everything queued and
 * empties the buffer.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.util.string.StringUtils;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilteredLogBuffer {
    /**
     * Null means every line is accepted.
     */
    private volatile Pattern pattern = null;
    private final Queue<String> lines;
    /**
     * Both the queue bound and the trim limit in enqueue are the literal 256, which matches this
     * value.
     */
    private static final int capacity = 256;
    private static final String regexPrefix;
    private static final String noRegexMarker;
    private static final String resetMarker;

    public String describeRegex(String regex) {
        // Any input that StringUtils.isEmpty accepts yields the fixed marker instead of the prefix
        // followed by the pattern.
        if (StringUtils.isEmpty(regex)) {
            return noRegexMarker;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(regexPrefix);
        sb.append(regex);
        return sb.toString();
    }

    public FilteredLogBuffer(String regex) {
        this.lines = new ArrayBlockingQueue<String>(256);
        this.setRegex(regex);
    }

    private void enqueue(String s) {
        // Drops the oldest lines until there is room, so offer on the bounded queue succeeds. For
        // example, with 256 lines queued, one is polled and the new line becomes the last of 256.
        while (this.lines.size() >= 256) {
            this.lines.poll();
        }
        this.lines.offer(s);
    }

    public synchronized void setRegex(String regex) {
        if (StringUtils.isEmpty(regex)) {
            this.pattern = null;
        } else {
            // An invalid pattern makes compile throw before any marker is queued, and the previous
            // pattern stays in force.
            this.pattern = Pattern.compile(regex);
        }
        this.enqueue(resetMarker);
        this.enqueue(this.describeRegex(regex));
        this.enqueue(resetMarker);
    }

    public synchronized String[] drainLines() {
        // Copying and clearing happen under the same lock, so no line can be added between the two
        // steps and lost.
        String[] stringArray = this.lines.toArray(new String[this.lines.size()]);
        this.lines.clear();
        return stringArray;
    }

    public synchronized void addMatchingLine(String s) {
        if (this.pattern != null) {
            Matcher m = this.pattern.matcher(s);
            // matches() requires the whole line to match. For example, the pattern ERROR rejects
            // "x ERROR y", while ".*ERROR.*" accepts it.
            if (!m.matches()) {
                return;
            }
        }
        this.enqueue(s);
    }

    public synchronized void clear() {
        // Discards buffered lines without queuing markers; the current pattern is kept.
        this.lines.clear();
    }

    // XOR-decodes a string constant with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        regexPrefix = decode("");
        resetMarker = decode("");
        noRegexMarker = decode("");
    }
}
