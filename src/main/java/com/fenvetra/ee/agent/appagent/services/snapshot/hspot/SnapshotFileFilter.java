/*
 * Accepts by plain prefix, so component path "x" accepts both "x" and "x1"; with a null path no
 * file is accepted.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.io.File;
import java.io.FilenameFilter;

/** The saved hotspot lists of this node's component: the files whose name starts with the component's path. */
class SnapshotFileFilter implements FilenameFilter {

    private final String componentPath;

    SnapshotFileFilter(String componentPath) {
        this.componentPath = componentPath;
    }

    public boolean accept(File dir, String name) {
        return this.componentPath != null && name.startsWith(this.componentPath);
    }
}
