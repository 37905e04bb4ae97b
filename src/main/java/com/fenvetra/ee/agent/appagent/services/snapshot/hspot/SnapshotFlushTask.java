/*
 * Delivers one batch of request ids to the hotspot service once the delay set by the manager's
 * flush has passed. The constructor stores the manager and the id set copied from the manager's
 * pending requests. run logs the set after a prefix built at class load and passes it to the
 * service's setTrackedIds.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.util.Set;

import com.fenvetra.ee.util.javaspecific.Task;

class SnapshotFlushTask implements Task
{
    /**
     * Holds the request ids copied from the manager's pending set, not method names.
     */
    final Set methodNames;
    private static final String logPrefix;
    final HotspotSnapshotManager manager;

    // Decodes the obfuscated literal with a rotating XOR key
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        // Built once at class load with a five-entry key cycle; index 5 reuses the first key.
        for (int index = 0; index < length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        logPrefix = new String(chars).intern();
    }

    SnapshotFlushTask(HotspotSnapshotManager manager, Set methodNames)
    {
        this.manager = manager;
        this.methodNames = methodNames;
    }

    public void run() {
        HotspotSnapshotManager.getLogger().info(logPrefix + this.methodNames);

        // Goes through the manager's static accessor because the service field is private to the
        // manager.
        HotspotSnapshotManager.getSnapshotService(this.manager).setTrackedIds(this.methodNames);
    }
}
