/*
 * Reads a node's properties file once through load and answers every getter from the loaded
 * Properties, so later changes to the file are not seen. String getters return null for a missing
 * key, and numeric ones return 0 for a missing or non-numeric value. Environment entries are found
 * by their prefix and returned without it. markUsed deletes the file, so the next load finds none
 * and returns null.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The record a node's JVM left of itself (process id, working directory, environment, controller, account,
 * crash-file location, when it started, application/tier/node), read back after the process is gone.
 * It is the properties file {@code <node name>.properties} in the persistence directory; environment entries
 * are the keys under {@code env.}.
 */
public class JVMProcessPersistenceFile {
    private static final String ENV_PREFIX = "env.";
    private final File file;
    private final Properties props;
    private final AgentLogger logger;

    private JVMProcessPersistenceFile(File file, Properties props, AgentLogger logger) {
        this.file = file;
        this.props = props;
        this.logger = logger;
    }

    /**
     * The node's record in the directory, or null when there is none or it can't be read.
     */
    public static JVMProcessPersistenceFile load(String dir, String nodeName, AgentLogger logger) {
        File file = new File(dir, nodeName + ".properties");
        // isFile is false both for a missing path and for a directory, so either returns null
        // without a log line; only a failed read is logged.
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
            // Built inside the try, so an IOException from load returns null instead of a
            // half-read record.
            return new JVMProcessPersistenceFile(file, props, logger);
        } catch (IOException e) {
            logger.warn(file + ": " + e, e);
            return null;
        } finally {
            // Closed in finally, whether load succeeded or not.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // read already
                }
            }
        }
    }

    public long getProcessId() {
        return getLong("pid");
    }

    public Map<String, String> getEnvironment() {
        Map<String, String> env = new HashMap<String, String>();
        // stringPropertyNames leaves out keys or values that aren't strings; e.g. env.PATH=/bin
        // becomes PATH mapped to /bin.
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(ENV_PREFIX)) {
                env.put(key.substring(ENV_PREFIX.length()), props.getProperty(key));
            }
        }
        return env;
    }

    public String getWorkingDir() {
        return props.getProperty("workingDir");
    }

    public String getHost() {
        return props.getProperty("controllerHost");
    }

    public String getAccountName() {
        return props.getProperty("account");
    }

    public String getCrashFileDir() {
        return props.getProperty("crashFileDir");
    }

    public long getCreatedTime() {
        return getLong("createdTime");
    }

    public String getCreatedTimeStr() {
        // A missing createdTime gives 0, so this shows the epoch in the JVM's default time zone
        // rather than failing.
        return new Date(getCreatedTime()).toString();
    }

    public String getApplicationName() {
        return props.getProperty("application");
    }

    public String getTierName() {
        return props.getProperty("tier");
    }

    public String getNodeName() {
        return props.getProperty("node");
    }

    /**
     * The record has been acted on: it is removed so that the same crash is not reported twice.
     */
    public void markUsed() {
        // A failed delete is only logged, so the file stays and a later load finds it again.
        if (!file.delete()) {
            logger.warn(file + " could not be removed");
        }
    }

    private long getLong(String key) {
        try {
            // trim allows spaces around the number: " 42 " gives 42, "abc" gives 0, and a missing
            // key falls back to "0".
            return Long.parseLong(props.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public String toString() {
        // The path followed directly by the properties' own text, e.g. dir/n.properties{pid=42}.
        return file.getPath() + props;
    }
}
