/*
 * A throwable with no message or cause, whose stack trace is filled in at creation and whose
 * suppression is disabled.
 */
package com.fenvetra.ee.util;

/** Captures the stack of the thread that creates it; never thrown. */
public class StackCapture extends Throwable {
    private static final long serialVersionUID = 1L;

    public StackCapture() {
        super(null, null, false, true);
    }
}
