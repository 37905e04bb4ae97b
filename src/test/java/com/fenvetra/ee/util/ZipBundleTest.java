/*
 * Checks how ZipBundle builds an archive: a size cap decides which logs go in, and missing files
 * are reported, not written. Helpers create files of a set size in a temporary directory and list
 * the sorted entry names of the finished zip. finish must run before the zip is read back.
 */
package com.fenvetra.ee.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipBundleTest {

    @TempDir
    Path dir;

    /**
     * Writes size bytes of 'x', so each file's length is known exactly.
     */
    private File file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'x');
        return Files.write(dir.resolve(name), data).toFile();
    }

    /**
     * Sorting the names makes the comparison independent of the order entries were written.
     */
    private List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries with an empty name are left out, so only named files are compared.
                if (e.getName().length() > 0) {
                    names.add(e.getName());
                }
            }
        } finally {
            in.close();
        }
        Collections.sort(names);
        return names;
    }

    @Test
    void holdsTheNewestLogsUpToItsSizeCap() throws IOException {
        // Four logs of 100 bytes each, given out of order.
        File[] logs = {file("app.log.2024-01-01", 100), file("app.log", 100), file("app.log.2024-01-03", 100),
                file("app.log.2024-01-02", 100)};
        File zip = dir.resolve("bundle.zip").toFile();
        ZipBundle bundle = new ZipBundle(zip.getPath(), new StringBuilder(), new LoggerAdapter(Logger.getAnonymousLogger()));

        // The cap is 300 bytes, so only three of the 400 bytes of logs fit. The log named with the
        // lowest suffix is dropped, and isTruncated reports the cut.
        bundle.addDirectory(logs, 300, "app");
        bundle.finish();

        assertEquals(Arrays.asList("app.log", "app.log.2024-01-02", "app.log.2024-01-03"), entries(zip));
        assertTrue(bundle.isTruncated());
    }

    @Test
    void missingFilesAreReturnedAndLeftOut() throws IOException {
        File present = file("agent.log", 10);
        String missing = dir.resolve("gone.log").toString();
        File zip = dir.resolve("bundle.zip").toFile();
        ZipBundle bundle = new ZipBundle(zip.getPath(), new StringBuilder(), new LoggerAdapter(Logger.getAnonymousLogger()));

        // The missing path comes back exactly as passed. The present file is stored under its base
        // name, not its full path.
        List<String> notFound = bundle.addFiles(Arrays.asList(present.getPath(), missing));
        bundle.finish();

        assertEquals(Collections.singletonList(missing), notFound);
        assertEquals(Collections.singletonList("agent.log"), entries(zip));
    }
}
