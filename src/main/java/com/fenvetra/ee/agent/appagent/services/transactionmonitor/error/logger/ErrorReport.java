/*
 * Wraps an application throwable into a report that renders its cause chain in several text forms:
 * class names, simple names, details with the log message, stack trace text, messages, causes and
 * a headline. It also renders a full report capped at MAX_OUTPUT_LENGTH. The throwable is captured
 * once as a ThrowableSnapshot, and each chain form is built recursively over getCause() and
 * memoized in its own volatile field. Every chain form except getMessages formats through the
 * ErrorContext given to setListener, so setListener must be called before any of them is first
 * requested. The ErrorSignature either comes from the caller or is built from the exception class
 * names down the live cause chain.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ThrowableSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class ErrorReport {

    private static final Logger LOGGER = Logger.getLogger(decode(prepare("")));

    private static final String SEPARATOR = decode(prepare(""));

    private static final String EMPTY = "";

    private static final String TRUNCATED_MARK = decode(prepare(""));

    /**
     * This hard cap is applied to renderReport's output after the truncation mark has been
     * appended.
     */
    private static final int MAX_OUTPUT_LENGTH = 8000;

    private final ThrowableSnapshot root;
    private final String message;

    private final String context;
    private final ErrorSignature collector;
    /**
     * Each cached field is filled on first use and never cleared. Because the fields are volatile
     * and there is no lock, two threads can both build the same string, and either build may be
     * the one stored.
     */
    private volatile String cachedClassChain;
    private volatile String cachedDetailChain;
    private volatile String cachedNameChain;
    private volatile String cachedHeadline;
    private volatile String cachedStackTrace;
    private volatile String cachedMessages;
    private volatile String cachedCauses;

    /**
     * Every chain builder except the message chain calls through this listener, which stays null
     * until setListener is called.
     */
    private volatile ErrorContext listener;

    public ErrorReport(Throwable applicationException, String message, String context) {
        // The signature is derived from the live throwable's cause chain, before the snapshot is
        // taken.
        this(applicationException, message, collectTrace(applicationException), context);
    }

    public ErrorReport(Throwable applicationException, String message, ErrorSignature collector, String context) {
        this.root = new ThrowableSnapshot(applicationException);
        this.message = message;
        this.collector = collector;
        this.context = context;
    }

    private String getClassChain(ThrowableSnapshot truncated) {
        // The argument is only used on the first call, and later calls return the cached string
        // whatever is passed; every caller passes root.
        if (cachedClassChain != null) {
            return cachedClassChain;

        }
        StringBuilder chain = new StringBuilder(listener.formatClassName(truncated));
        // For root A caused by B, the result is A's class name, SEPARATOR, then B's class name.
        cachedClassChain = appendClassChain(truncated.getCause(), chain).toString();
        return cachedClassChain;
    }

    private StringBuilder appendClassChain(ThrowableSnapshot truncated, StringBuilder chain) {
        if (truncated != null) {
            chain.append(SEPARATOR).append(listener.formatClassName(truncated));
            appendClassChain(truncated.getCause(), chain);
        }
        return chain;
    }

    private String getDetailChain(ThrowableSnapshot truncated, String message) {
        if (cachedDetailChain != null) {
            return cachedDetailChain;

        }
        StringBuilder chain = new StringBuilder(listener.formatName(truncated));
        chain = appendNameChain(truncated.getCause(), chain);
        if (message != null) {
            // The log message, if any, comes last, after SEPARATOR and the fifth decoded fragment.
            chain.append(SEPARATOR).append(lookupStrings[4]).append(message);
        }
        cachedDetailChain = chain.toString();
        return cachedDetailChain;
    }


    private String getNameChain(ThrowableSnapshot truncated) {
        if (cachedNameChain != null) {
            return cachedNameChain;

        }
        // This is the detail chain without the trailing log message; causes are joined with
        // lookupStrings[3] rather than SEPARATOR.
        cachedNameChain = appendNameChain(truncated.getCause(), new StringBuilder(listener.formatName(truncated))).toString();
        return cachedNameChain;
    }

    private StringBuilder appendNameChain(ThrowableSnapshot truncated, StringBuilder chain) {
        if (truncated != null) {
            chain.append(lookupStrings[3]).append(listener.formatName(truncated));
            appendNameChain(truncated.getCause(), chain);
        }
        return chain;
    }

    private String getStackTrace(ThrowableSnapshot truncated) {
        if (cachedStackTrace != null) {
            return cachedStackTrace;

        }
        StringBuilder builder = new StringBuilder();
        appendStackTrace(truncated, builder);
        // Only text longer than 760 characters is passed to truncate, so a 500-character trace is
        // stored unchanged.
        if (builder.length() > 760) {
            StringUtils.truncate(builder, 760);

        }
        cachedStackTrace = builder.toString();
        return cachedStackTrace;
    }

    private static ErrorSignature collectTrace(Throwable throwable) {
        // A null throwable leaves the list empty. Otherwise one class name is added per throwable,
        // root first.
        return collectTraceInto(throwable, new ExceptionTypeList());
    }

    private static ErrorSignature collectTraceInto(Throwable throwable, ExceptionTypeList accumulator) {
        if (throwable != null) {
            accumulator.addType(throwable);
            collectTraceInto(throwable.getCause(), accumulator);

        }
        return accumulator;
    }

    private StringBuilder appendStackTrace(ThrowableSnapshot truncated, StringBuilder builder) {
        if (truncated != null) {
            builder.append(listener.formatName(truncated)).append("");
            appendStackTrace(truncated.getCause(), builder);

        }
        return builder;
    }

    public String renderReport(long exceptionType) {
        boolean shortened = false;

        // shortened is set when the settings report this exception type as unavailable. The
        // formatter is then asked for a shortened trace, and the mark is appended after it.
        if (!getConfig().isAvailable(exceptionType)) {
            shortened = true;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(ErrorReport.lookupStrings[2]);

            }
        }

        StringBuilder builder = new StringBuilder(1024);
        // The report is formatted from the snapshot's stored frames, not from the live throwable.
        StackTraceFormatter.getInstance().formatThrowable(builder, root, root.getStackTrace(), shortened);
        if (shortened) {
            builder.append('\n').append(TRUNCATED_MARK);

        }
        // The cap is applied after the mark is appended, so it covers the whole text, including
        // the mark.
        StringUtils.truncate(builder, MAX_OUTPUT_LENGTH);
        return builder.toString();
    }

    /**
     * This method is protected so a subclass can supply other settings; by default they come from
     * RequestCounter.
     */
    protected MonitorSettings getConfig() {
        return RequestCounter.getThrowable();

    }

    private String getMessageChain(ThrowableSnapshot truncated) {
        if (cachedMessages != null) {
            return cachedMessages;

        }
        StringBuilder builder = new StringBuilder(1024);
        appendMessageChain(truncated, builder);
        cachedMessages = builder.toString();
        return cachedMessages;
    }

    private StringBuilder appendMessageChain(ThrowableSnapshot truncated, StringBuilder builder) {
        if (truncated != null) {
            // Only the root contributes its bare message. Each cause then adds lookupStrings[0]
            // and its full toString, so A caused by B gives A's message, the separator, then B's
            // toString.
            builder.append(truncated.getMessage());
            appendCauseChain(truncated.getCause(), builder);

        }
        return builder;
    }

    private StringBuilder appendCauseChain(ThrowableSnapshot truncated, StringBuilder builder) {
        if (truncated != null) {
            builder.append(lookupStrings[0]);
            builder.append(truncated.toString());
            appendCauseChain(truncated.getCause(), builder);

        }
        return builder;
    }

    private String getCauseChain(ThrowableSnapshot truncated) {
        if (cachedCauses != null) {
            return cachedCauses;

        }
        cachedCauses = appendHeadlines(truncated, new StringBuilder(128)).toString();
        return cachedCauses;
    }

    private StringBuilder appendHeadlines(ThrowableSnapshot truncated, StringBuilder builder) {
        if (truncated != null) {
            // Recursing before appending reverses the order, so for A caused by B caused by C the
            // text lists C, then B, then A.
            appendHeadlines(truncated.getCause(), builder);
            builder.append(listener.formatClassName(truncated)).append("");
        }
        return builder;
    }

    public String getCauses() {
        return getCauseChain(root);
    }

    private String getHeadline(ThrowableSnapshot throwable) {
        if (cachedHeadline != null) {
            return cachedHeadline;

        }
        StringBuilder headline = new StringBuilder();
        // At this point message still refers to the report's field, and a null or empty one adds
        // no prefix. The local declared below shadows the field from then on.
        if (StringUtils.isNotEmpty(message)) {
            headline.append(message).append(SEPARATOR);

        }
        headline.append(listener.formatClassName(throwable));
        // From here on, message is the throwable's own message, and it is appended after
        // lookupStrings[1] only when non-null.
        String message = throwable.getMessage();
        if (message != null) {
            headline.append(lookupStrings[1]).append(message);

        }
        cachedHeadline = headline.toString();
        return cachedHeadline;
    }

    public String getContext() {
        return context;

    }

    public String getClassNames() {
        return getClassChain(root);
    }

    public String getMessage() {
        return message;

    }

    public String getDetails() {
        return getDetailChain(root, message);
    }

    public String getSimpleNames() {
        return getNameChain(root);
    }

    public String getStackTraceText() {
        return getStackTrace(root);
    }

    public ErrorSignature getCollector() {
        return collector;

    }

    public String getMessages() {
        return getMessageChain(root);
    }

    public ThrowableSnapshot getRoot() {
        return root;

    }

    public String getHeadlineText() {
        return getHeadline(root);
    }

    public void setListener(ErrorContext listener) {
        this.listener = listener;

    }


    private static final String[] lookupStrings;
    static {
        // Five fragments are decoded once at class load. Index 0 separates causes in the message
        // chain, 1 precedes the throwable's message in the headline, 2 is the debug text for a
        // shortened report, 3 joins names, and 4 labels the log message in the detail chain.
        String[] strings = new String[5];
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        lookupStrings = strings;
    }

    // Strings are stored XOR-masked; these two helpers undo the mask.
    private static char[] prepare(String s) {
        char[] data = s.toCharArray();
        if (data.length == 1) {
            data[0] ^= 0x7d;
        }
        return data;
    }

    private static String decode(char[] data) {
        for (int index = 0; data.length > index; index++) {
            int mask;
            // The key repeats every five characters, so index 5 reuses the first key.
            switch (index % 5) {

                case 0:
                    mask = 66;
                    break;

                case 1:
                    mask = 106;
                    break;

                case 2:
                    mask = 81;
                    break;

                case 3:
                    mask = 58;
                    break;

                default:
                    mask = 125;
                    break;

            }
            data[index] = (char) (data[index] ^ mask);
        }
        return new String(data).intern();
    }

}
