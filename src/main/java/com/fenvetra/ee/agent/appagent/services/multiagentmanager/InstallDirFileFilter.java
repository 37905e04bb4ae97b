/*
 * Accepts every file except two directories of the given service: its fake install directory and
 * its multi-agent runtime directory.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.File;
import java.io.FileFilter;

/**
 * Copies the agent install directory for the new agents, less the directories the manager makes inside it (the
 * copy itself and the agents' runtime directory).
 */
class InstallDirFileFilter implements FileFilter {

    private final MultiAgentManagerService service;

    InstallDirFileFilter(MultiAgentManagerService service) {
        this.service = service;
    }

    /**
     * Both directories are read on each call and compared as absolute files, so a relative and an
     * absolute path to the same place match; a null directory excludes nothing.
     */
    public boolean accept(File file) {
        File copy = MultiAgentManagerService.getFakeInstallDirectory(service);
        File runtime = service.multiAgentRuntimeDir;
        return (copy == null || !file.getAbsoluteFile().equals(copy.getAbsoluteFile()))
                && (runtime == null || !file.getAbsoluteFile().equals(runtime.getAbsoluteFile()));
    }
}
