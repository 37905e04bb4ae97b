/*
 * Turns throwables and snapshot cause chains into compact text. For each cause, it trims the
 * trailing frames that the cause shares with the enclosing trace and caps the number of frames per
 * list. One shared instance holds the only mutable state, a volatile frame cap. setMaxFrames
 * raises that cap to at least 200, and ThrowableSnapshot reads it as its capture depth. format
 * only joins the toString of a throwable and each of its causes, while formatThrowable writes a
 * header and the outer frames and then hands off to appendCauseFrames, which recurses down the
 * cause chain and compares each cause against the trace it was called with.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

/**
 * StackTraceFormatter is thread-safe singleton class with immutable methods, whose purpose is to create compact representation of the returned throwables.
 * It computes the diff between causing throwables, and removes common parts from
 * the reported stacks.
 */
public class StackTraceFormatter {

    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));

    public static final char NEWLINE = '\n';

    // IMPORTANT: when modifying defaults please revisit javadoc for setMaxFrames method
    private static final int DEFAULT_MAX_FRAMES = 200;
    /**
     * This is the lower bound for maxFrames; setMaxFrames compares against it rather than
     * DEFAULT_MAX_FRAMES, though both are 200.
     */
    private static final int DEFAULT_MAX_DEPTH = 200;
    /**
     * Volatile, so a value set on one thread is seen by formatting and snapshot-building threads
     * without locking.
     */
    private volatile int maxFrames = DEFAULT_MAX_FRAMES;

    private StackTraceFormatter()
    {
    }

    private static final StackTraceFormatter INSTANCE = new StackTraceFormatter();

    public static StackTraceFormatter getInstance()
    {
        return INSTANCE;
    }

    /**
     * Set maximum number of frames to be reported per list.
     *
     * Values below 200 are raised to 200.
     */
    public void setMaxFrames(int newMaxFrames) {
        boolean traceEnabled = AgentFlags.traceEnabled;

        // Clamping the max frames to built in max depth.
        this.maxFrames = newMaxFrames >= StackTraceFormatter.DEFAULT_MAX_DEPTH ? newMaxFrames : StackTraceFormatter.DEFAULT_MAX_DEPTH;

        final StringBuilder sb = new StringBuilder();
        sb.append(messages[11]).append(maxFrames);
        // Only when the request was raised does the log line also give the requested value and the
        // bound.
        if (newMaxFrames < StackTraceFormatter.DEFAULT_MAX_DEPTH) {
            sb.append(messages[9]).append(messages[7]).append(messages[6]).append(newMaxFrames).append(messages[8]).append(StackTraceFormatter.DEFAULT_MAX_DEPTH).append(messages[10]);
        }
        LOG.info(sb.toString());
        if(AgentFlags.enabled){ AgentFlags.traceEnabled = !traceEnabled; }
    }

    public int getMaxFrames()
    {
        return maxFrames;
    }

    public StringBuilder format(Throwable t)
    {
        StringBuilder sb = new StringBuilder();
        // StringBuilder.append(Object) uses String.valueOf, so this writes the throwable's
        // toString text and none of its frames.
        sb.append(t);
        appendCauses(t.getCause(), sb);
        return sb;
    }

    /**
     * Recurses once per cause and stops at the first null getCause; each cause follows a separator
     * fragment.
     */
    private void appendCauses(Throwable t, StringBuilder sb)
    {
        if (t != null) {
            sb.append(messages[3]).append(t);
            appendCauses(t.getCause(), sb);
        }
    }

    public void formatThrowable(final StringBuilder sb, final ThrowableSnapshot x,
                                final StackTraceElement[] outerStackTrace,
                                final boolean snapshot)
    {
        boolean traceEnabled = AgentFlags.traceEnabled;
        // Snapshot mode shows at most two outer frames; otherwise it shows every frame of
        // outerStackTrace, still capped by maxFrames.
        final int targetFrameCount = snapshot ? 2 : outerStackTrace.length;
        sb.append(x.getClassName()).append(NEWLINE);
        try {
            // The message is a stored field, and StringBuilder writes a null message as the text
            // null.
            sb.append(x.getMessage()).append(NEWLINE);
        } catch (Throwable t) { // sanity
            sb.append(messages[4]);
        }

        final int framesToDisplay = targetFrameCount < outerStackTrace.length ? targetFrameCount : outerStackTrace.length;
        int depthCounter = 0;

        for (int i=0;i<framesToDisplay;i++) {
            sb.append('\t').append(messages[5]);
            appendFrame(outerStackTrace[i], sb);

            /* Limit the depth to display */
            if (depthCounter++ >= maxFrames) {
                appendOmitted(sb, framesToDisplay-1);
                break;
            }
            if(traceEnabled){ break; }
        }

        // In snapshot mode, framesToDisplay becomes the frame budget for every cause down the
        // chain.
        ThrowableSnapshot cause = x.getCause();
        if (cause != null) {
            // delegated handling of cause frames
            appendCauseFrames(sb, outerStackTrace, cause, framesToDisplay, snapshot);
        }
    }

    /**
     * Trims the common tail against outerStackTrace, writes the remaining head, notes how many
     * frames were shared, then recurses with this cause's trace as the new outer trace.
     */
    private void appendCauseFrames(final StringBuilder sb, final StackTraceElement[] outerStackTrace,
                                   final ThrowableSnapshot snapshot,
                                   final int targetFrameCount, final boolean isSnapshot)
    {
        boolean traceEnabled = AgentFlags.traceEnabled;
        StackTraceElement[] nestedStackTrace = snapshot.getStackTrace();

        int outerSize = outerStackTrace.length - 1;
        int nestedSize = nestedStackTrace.length - 1;
        // Lineup stacks by removing common part of the stack.
        while ( nestedSize >= 0 && outerSize >= 0){
            if( nestedStackTrace[nestedSize].equals(outerStackTrace[outerSize]) ){
                --nestedSize;
                --outerSize;
            }else {
                break;
            }
            if(traceEnabled){ break; }
        }
        final int deltaSize = nestedStackTrace.length - 1 - nestedSize;
        sb.append(messages[14]).append(snapshot).append(NEWLINE);

        // nestedSize is an index, hence the inclusive loop: in that example frames 0 to 2 are
        // written, and if every frame was shared (nestedSize -1) none are.
        int framesToDisplay = nestedSize;
        // In snapshot mode a longer head is cut to targetFrameCount frames; with a budget of 2 and
        // nestedSize 5, framesToDisplay becomes 1 and frames 0 and 1 are written.
        if (isSnapshot && framesToDisplay > targetFrameCount) {
            framesToDisplay = targetFrameCount - 1;
        }
        /* Limit the depth to display */
        int depthCounter = 0;
        int i = 0;
        for (i=0;i<=framesToDisplay;i++) {
            sb.append('\t').append(messages[5]);
            appendFrame(nestedStackTrace[i], sb);
            /* Limit the depth to display */
            if (depthCounter++ >= maxFrames) {
                appendOmitted(sb, framesToDisplay-1);
                break;
            }
            if(traceEnabled){ break; }
        }

        // The shared-frame note is skipped when the two traces had no common tail.
        if (deltaSize != 0) {
            sb.append(messages[12]).append(deltaSize).append(messages[13]).append(NEWLINE);
        }

        ThrowableSnapshot cause = snapshot.getCause();
        if (cause != null) {
            // Passes the untrimmed trace of this cause, so the next cause is trimmed against it
            // and not against the top-level trace.
            appendCauseFrames(sb, nestedStackTrace, cause, targetFrameCount, isSnapshot);
        }
    }

    /**
     * Prints index as given, then fragments and the current maxFrames.
     */
    private void appendOmitted(StringBuilder sb, int index)
    {
        sb.append(index).append(messages[2]).append(messages[1]).append(maxFrames).append(messages[0]).append(NEWLINE);
    }

    /**
     * Chooses one location suffix: a native marker, else file and line when the file is known and
     * the line is not negative, else the file alone, else a fixed fragment.
     */
    private StringBuilder appendFrame(StackTraceElement frame, StringBuilder sb)
    {
        String fileName = frame.getFileName();
        int lineNumber = frame.getLineNumber();
        sb.append(frame.getClassName()).append('.').append(frame.getMethodName()).append(frame.isNativeMethod() ? messages[16] : (
                (fileName != null) && (lineNumber >= 0) ? ("" + fileName + "" + lineNumber + "") : (
                        (fileName != null) ?  ("" + fileName + "") : messages[15]
                )
        )).append(NEWLINE);
        return sb;
    }

    /**
     * Fragments built once during class initialization and read by position throughout the class,
     * so their order must be kept.
     */
    private final static String[] messages = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    /**
     * Only a one-char string has that char XORed with 7 before decodeString runs; other lengths
     * pass through unchanged.
     */
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();

        if ((chars.length == 1)) {
            chars[0x00] = (char)(chars[0x00] ^ 7);
        }

        return chars;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5, then interns the result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, l = chars.length ; i < l ; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
}
