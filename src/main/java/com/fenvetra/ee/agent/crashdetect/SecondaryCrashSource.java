/*
 * Decides a dump file's owner from the digits in its name alone and summarizes it by name and
 * size, never reading its contents.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A crash file found by a name that holds the process id (a dump of the process): it is the process's when a
 * number in its name is that id.
 */
public class SecondaryCrashSource extends CrashInfoSource {
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    public SecondaryCrashSource(File file, AgentLogger logger) {
        super(file, logger);
    }

    @Override
    public boolean belongsToProcess(long processId) {
        Matcher m = NUMBER.matcher(file.getName());
        // Each whole digit run is compared as text: "core.4321.dmp" matches 4321, but "core.04321"
        // and "core.14321" do not.
        while (m.find()) {
            if (m.group().equals(Long.toString(processId))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCrashSummary() {
        // File.length gives 0 for a file that no longer exists.
        return file.getName() + " (" + file.length() + " bytes)";
    }
}
