/*
 * Lists, on a daemon thread, the plain files directly inside one directory whose names exactly
 * equal one of the given names. The result is published through a volatile field, so another
 * thread can read it without waiting for the search.
 */
package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files of a directory that bear one of the given names, apart from the caller's thread so that a
 * slow file system cannot hold it past its timeout.
 */
class SearchThread extends Thread {
    private final CrashReporter reporter;
    private final File root;
    private final List<String> names;
    private volatile File[] results;

    SearchThread(CrashReporter reporter, File root, String fileName) {
        this(reporter, root, new String[] {fileName});
    }

    SearchThread(CrashReporter reporter, File root, String[] fileNames) {
        super(SearchThread.class.getSimpleName());
        // As a daemon, a thread stuck in a slow listing never keeps the JVM from exiting.
        setDaemon(true);
        this.reporter = reporter;
        this.root = root;
        this.names = Arrays.asList(fileNames);
    }

    @Override
    public void run() {
        // listFiles returns null when root is not a readable directory; subdirectories are not
        // searched.
        results = root.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isFile() && names.contains(f.getName());
            }
        });
        if (reporter.logger.isDebugEnabled()) {
            reporter.logger.debug(root + " " + names + ": " + (results == null ? null : Arrays.asList(results)));
        }
    }

    /**
     * Null both while the search is still running and when the listing failed, so callers cannot
     * tell the two apart.
     */
    File[] getResults() {
        return results;
    }
}
