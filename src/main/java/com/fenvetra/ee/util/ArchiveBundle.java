/*
 * Shares the platform line separator, read once when the interface loads, with its implementers.
 */
package com.fenvetra.ee.util;

/** A bundle of files written into one archive, with a text report of what went in. */
public interface ArchiveBundle {
    String LINE_SEPARATOR = System.getProperty("line.separator");
}
