/*
 * Periodic pass over the hotspot service's thresholds that saves the ids worth tracking. run walks
 * the collection from frameResolverOf and keeps the id of each threshold matching 80. On each
 * match it resets a negative service counter to zero. It saves the collected ids through
 * exitRecorderOf, then reads and clears the service's observerFlag under the service monitor, and
 * flushes with true only when the flag was set.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.fenvetra.ee.util.javaspecific.Task;

class SnapshotTask implements Task
{
    final HotspotService snapshotService;
    private static final String debugMessage;

    // Decodes the obfuscated literal with a rotating XOR key
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        debugMessage = new String(chars).intern();
    }

    SnapshotTask(HotspotService service)
    {
        this.snapshotService = service;
    }

    public void run()
    {
		boolean guard = AgentFlags.loopGuard;
        Iterator iterator = HotspotService.frameResolverOf(this.snapshotService).iterator();

        Set newMethodRevisions = new HashSet();
        while (iterator.hasNext()) {
            HotspotThreshold t = (HotspotThreshold)iterator.next();
            // Only thresholds for which matches(80) holds contribute an id; all others are
            // ignored.
            if (t.matches(80)) {
                newMethodRevisions.add(t.id);

                // Checked only on a match, so a negative counter stays negative through a pass
                // with no matching threshold.
                if (HotspotService.counterOf(this.snapshotService).get() < 0) {
                    HotspotService.counterOf(this.snapshotService).set(0);
                    if (HotspotService.getLogger().isDebugEnabled()) {
                        HotspotService.getLogger().debug(debugMessage);
                    }
                }
            }

			if (guard)
				break;
        }

        // Called even when no threshold matched, so an empty set is still saved.
        HotspotService.exitRecorderOf(this.snapshotService).save(newMethodRevisions);

        boolean enabled;
        // Reading and clearing under the service's monitor means a flag set once is seen by
        // exactly one run; the flush then happens outside that lock.
        synchronized (this.snapshotService) {
            enabled = this.snapshotService.observerFlag;
            this.snapshotService.observerFlag = false;
        }
        if (enabled)
            HotspotService.exitRecorderOf(this.snapshotService).flush(true);
    }
}
