/*
 * Turns a throwable into the text printStackTrace writes, by printing it into a StringWriter.
 */
package com.fenvetra.ee.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Text of exceptions. */
public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /** The exception with its stack trace and causes, as printStackTrace writes it. */
    public static String format(Throwable t) {
        StringWriter out = new StringWriter();
        // A null throwable throws NullPointerException here.
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
