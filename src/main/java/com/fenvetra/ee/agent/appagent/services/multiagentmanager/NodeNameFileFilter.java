/*
 * Decides which entries of a directory tree are copied: every plain file passes, and a directory
 * passes only when it or one of its ancestors carries the node name.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.File;
import java.io.FileFilter;

/**
 * Copies the main agent's configuration directory for the new agents: its files, and of the node directories
 * only the main node's.
 */
class NodeNameFileFilter implements FileFilter {

    private final MultiAgentManagerService service;
    private final String nodeName;

    NodeNameFileFilter(MultiAgentManagerService service, String nodeName) {
        this.service = service;
        this.nodeName = nodeName;
    }

    /**
     * The walk goes up through getParentFile() until the root; with nodeName "node1", a/node1/logs
     * passes through its ancestor while a/node2 is refused.
     */
    public boolean accept(File file) {
        if (!file.isDirectory()) {
            return true;
        }
        for (File f = file; f != null; f = f.getParentFile()) {
            if (f.getName().equals(nodeName)) {
                return true;
            }
        }
        return false;
    }
}
