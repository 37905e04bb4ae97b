/*
 * Bundles the outcome of a crash lookup into one immutable holder: the constructor stores each
 * value once and the getters return them unchanged. The map and list are kept by reference rather
 * than copied, so a change made through any reference to them shows to every holder.
 */
package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What a crash lookup found: the crash files of the process, the facts about the crash, the source they were
 * read from and when the process record was made.
 */
public class LookupResult {
    private final long createdTime;
    private final String createdTimeStr;
    private final Map<String, String> crashData;
    private final CrashInfoSource crashInfoSource;
    private final List<File> crashFiles;

    /**
     * No argument is checked, so a null passes straight through and comes back from its getter.
     */
    public LookupResult(long createdTime, String createdTimeStr, Map<String, String> crashData,
                        CrashInfoSource crashInfoSource, List<File> crashFiles) {
        this.createdTime = createdTime;
        this.createdTimeStr = createdTimeStr;
        this.crashData = crashData;
        this.crashInfoSource = crashInfoSource;
        this.crashFiles = crashFiles;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getCreatedTimeStr() {
        return createdTimeStr;
    }

    public Map<String, String> getCrashData() {
        return crashData;
    }

    public CrashInfoSource getCrashInfoSource() {
        return crashInfoSource;
    }

    public List<File> getCrashFiles() {
        return crashFiles;
    }
}
