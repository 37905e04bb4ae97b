/*
 * Validates the directories and files the agent uses, throwing IllegalStateException with the
 * absolute path when one is missing or lacks the read or write access asked for, and reads a
 * stream to its end into a byte array. Each check first tests the kind of path and only then calls
 * checkAccess, so a missing path is reported as missing rather than as unreadable.
 */
package com.fenvetra.ee.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Checks on the agent's directories and files, and reading streams whole. */
public final class FileUtils2 {
    private FileUtils2() {
    }

    /** Throws IllegalStateException unless the directory exists with the access asked for. */
    public static void checkDirectory(File dir, boolean readable, boolean writable) {
        if (!dir.isDirectory()) {
            throw new IllegalStateException("not a directory: " + dir.getAbsolutePath());
        }
        checkAccess(dir, readable, writable);
    }

    /** Creates the directory with its parents if missing, then checks it as checkDirectory does. */
    public static void ensureDirectory(File dir, boolean readable, boolean writable) {
        // mkdirs returns false when the directory already exists, so the second isDirectory keeps
        // a directory created in between by another thread or process from being reported as a
        // failure.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("cannot create directory: " + dir.getAbsolutePath());
        }
        checkAccess(dir, readable, writable);
    }

    /** Throws IllegalStateException unless the file exists with the access asked for. */
    public static void checkFile(File file, boolean readable, boolean writable) {
        if (!file.isFile()) {
            throw new IllegalStateException("no such file: " + file.getAbsolutePath());
        }
        checkAccess(file, readable, writable);
    }

    /**
     * Reads until read returns -1, so an empty stream gives an empty array; the stream is left
     * open for the caller to close.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void checkAccess(File file, boolean readable, boolean writable) {
        if (readable && !file.canRead()) {
            throw new IllegalStateException("cannot read: " + file.getAbsolutePath());
        }
        if (writable && !file.canWrite()) {
            throw new IllegalStateException("cannot write: " + file.getAbsolutePath());
        }
    }
}
