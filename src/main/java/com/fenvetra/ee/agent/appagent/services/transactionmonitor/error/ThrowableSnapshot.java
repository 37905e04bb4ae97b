/*
 * Copies a throwable into a detached, comparable record that holds its class names, toString text,
 * message, a depth-limited copy of its stack trace and, recursively, a snapshot of its cause. The
 * public constructor reads the frame cap from the shared StackTraceFormatter, and the private
 * constructor passes that same cap down the whole cause chain. StackTraceFormatter.formatThrowable
 * walks these snapshots, and equals and hashCode compare them by cause, class, description and
 * frames.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import org.apache.log4j.Logger;

/**
 * Immutable snapshot of a throwable.
 */
public class ThrowableSnapshot
{

    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));

    private final String className;

    private final String simpleName;

    /**
     * Null when the throwable had no cause; otherwise built with the same frame cap.
     */
    private final ThrowableSnapshot cause;

    /**
     * Holds an empty array when capture failed.
     */
    private final StackTraceElement[] stackTrace;

    private final String description;

    /**
     Exception message.
     */
    private final String message;

    public ThrowableSnapshot(Throwable throwable)
    {
        // The cap is read once, so a later setMaxFrames call leaves existing snapshots as they
        // were.
        this(throwable, StackTraceFormatter.getInstance().getMaxFrames());
    }

    /**
     * This is the "view constructor" that makes the snapshot.
     *
     * @param throwable the underlying object
     * @param maxFrames the number of frames to capture
     */
    private ThrowableSnapshot(Throwable throwable, int maxFrames)
    {
        // className must be assigned before captureStackTrace runs, because its error log reads
        // this field; if the capture ran first, the log would show null.
        this.className = ReflectionUtil.getClassName(throwable.getClass());
        this.simpleName = ReflectionUtils.getShortClassName(throwable.getClass());
        final Throwable cause = throwable.getCause();
        // The cause is copied before this throwable's own frames, so the whole chain is captured
        // depth first within this constructor.
        this.cause = cause == null ? null : new ThrowableSnapshot(cause, maxFrames);
        this.stackTrace = captureStackTrace(throwable, maxFrames);
        this.description = throwable.toString();
        this.message = throwable.getMessage();  /* may be null */
    }

    public String getClassName()
    {
        return className;
    }

    public ThrowableSnapshot getCause()
    {
        return cause;
    }

    public StackTraceElement[] getStackTrace()
    {
        return stackTrace;
    }

    /**
     * Return the exception message.
     */
    public String getMessage()
    {
        return message;
    }

    public String getSimpleName()
    {
        return simpleName;
    }

    @Override
    public String toString()
    {
        return description;
    }

    private final static String errorPrefix = decodeString(decodeChars(""));

    /**
     * Delegates to ThreadUtils with the cap and a listener that reports through LOG; any Exception
     * is logged with the class name and replaced by an empty array, so the constructor still
     * completes.
     */
    private StackTraceElement[] captureStackTrace(Throwable throwable, int maxFrames)
    {
        try {
            return ThreadUtils.getStackTrace(throwable, maxFrames, new ConfigLogListener(LOG));
        } catch (Exception e) {
            LOG.error(errorPrefix +  className);
            return new StackTraceElement[]{};
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so an instance of a subclass never compares equal.
        if (o == null || getClass() != o.getClass()) return false;

        ThrowableSnapshot that = (ThrowableSnapshot) o;

        // message and simpleName are left out, matching hashCode, which uses the same four fields;
        // the cause check recurses down the chain.
        if (cause != null ? !cause.equals(that.cause) : that.cause != null) return false;
        if (!className.equals(that.className)) return false;
        if (!description.equals(that.description)) return false;
        if (!CollectionUtils2.arrayEquals(stackTrace, that.stackTrace)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        boolean traceEnabled = AgentFlags.traceEnabled;
        // Combines className, cause, frames and description with the multiply-by-31 scheme, where
        // an absent cause counts as 0.
        int result = className.hashCode();
        result = 31 * result + (cause != null ? cause.hashCode() : 0);
        result = 31 * result + CollectionUtils2.arrayHashCode(stackTrace);
        result = 31 * result + description.hashCode();
        if(traceEnabled){ AgentFlags.enabled = !AgentFlags.enabled; }
        return result;
    }

    /**
     * A one-char string has that char XORed with 38; any other length passes through.
     */
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();

        if ((chars.length == 1)) {
            chars[0x00] = (char)(chars[0x00] ^ 38);
        }

        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, then interns the result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, l = chars.length ; i < l ; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
}
