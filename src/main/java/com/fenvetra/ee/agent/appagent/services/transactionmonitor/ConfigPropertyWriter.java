/*
 * Accumulates values per key in memory through addValue and touches the file only in save. save
 * reloads the current file, unions each key's stored list with the pending values and rewrites the
 * whole file. Pending values are never cleared, so every save merges them again, and the set union
 * keeps them from piling up.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Adds values to a list kept under a key of the agent's saved properties (a properties file): the values added are
 * merged into the file's list when saved.
 */
public class ConfigPropertyWriter {

    private final File file;
    /**
     * Pending values by key, keys in order of first add and each key's values kept once in order
     * of first add.
     */
    private final Map<String, Set<String>> added = new LinkedHashMap<String, Set<String>>();

    public ConfigPropertyWriter(File file) {
        this.file = file;
    }

    public void addValue(String key, String value) {
        Set<String> values = added.get(key);
        if (values == null) {
            values = new LinkedHashSet<String>();
            added.put(key, values);
        }
        values.add(value);
    }

    /** Writes the file with the values added so far merged into its lists. */
    public synchronized void save() throws IOException {
        Properties properties = new Properties();
        // A missing file starts from empty properties, so the first save creates it.
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        for (Map.Entry<String, Set<String>> entry : added.entrySet()) {
            // The stored list is split into a set and the pending values added to it, so a value
            // already in the file is not written twice.
            Set<String> values = StringUtils.splitToSet(properties.getProperty(entry.getKey()));
            values.addAll(entry.getValue());
            properties.setProperty(entry.getKey(), StringUtils.join(values));
        }
        // The absolute form yields a parent even for a bare file name; missing directories are
        // created before writing.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The file is truncated and rewritten. Other keys survive because they were loaded above,
        // but the old file's comments and key order do not.
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }
}
