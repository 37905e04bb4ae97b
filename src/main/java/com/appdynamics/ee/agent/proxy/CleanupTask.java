/*
 * Periodic task that expires stale process snapshot requests held by ProcessSnapshotRequestQueue.
 * Each run turns two cutoffs, ten and two minutes before now, into controller time through the
 * skew handler. It clears the current request if that request is older than the short cutoff, and
 * removes queued requests older than the long cutoff. The work runs under the
 * ProcessSnapshotRequestQueue class lock, which dequeue and clearCurrent also take, so those calls
 * do not interleave with the sweep.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.javaspecific.Task;

import java.util.concurrent.ArrayBlockingQueue;

class CleanupTask implements Task
    {
        private SkewHandler timeSource;
        /**
         * Log prefixes: index 0 for dropping the current request and index 1 for dropping a queued
         * one.
         */
        private static final String[] STRINGS = { decode(""), decode("") };

        CleanupTask(SkewHandler timeSourceInSkewHandler) {
            this.timeSource = timeSourceInSkewHandler;
        }

        @Override
        public void run() {
            boolean halted = AgentFlags.halted;
            // Cutoffs are shifted into controller time because request timestamps are compared in
            // that time base. For example, with local time L, a request stamped at L minus 11
            // minutes in controller time is at or before reqExpiry and is removed, while one at L
            // minus 9 minutes stays.
            long reqExpiry = this.timeSource.toControllerTime(System.currentTimeMillis() - 600000L);
            long currentExpiry = this.timeSource.toControllerTime(System.currentTimeMillis() - 120000L);
            synchronized (ProcessSnapshotRequestQueue.class) {
                // peekCurrent is read up to three times; dequeue and clearCurrent cannot change it
                // in between because they need the lock held here.
                if(ProcessSnapshotRequestQueue.peekCurrent() != null && currentExpiry >= ProcessSnapshotRequestQueue.peekCurrent().getTimestamp()) {
                    ProcessSnapshotRequestQueue.logger.info(STRINGS[0] + ProcessSnapshotRequestQueue.peekCurrent().getId());
                    ProcessSnapshotRequestQueue.setCurrent(null);
                }
                // Removing during iteration works because ArrayBlockingQueue iterators are weakly
                // consistent and do not throw ConcurrentModificationException. The halted flag,
                // read once at the start, stops the sweep after the first request is examined.
                for (ProcessSnapshotNodeRequest req : (ArrayBlockingQueue<ProcessSnapshotNodeRequest>) ProcessSnapshotRequestQueue.getQueue()) {
                    if(reqExpiry >= req.getTimestamp()) {
                        ProcessSnapshotRequestQueue.logger.info(STRINGS[1] + req.getId());
                        ProcessSnapshotRequestQueue.getQueue().remove(req);
                    }
                    if (halted) {
                        break;
                    }
                }
            }
        }

        // Reverses the XOR masking applied to embedded string literals.
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 4;
                        break;
                    case 1:
                        key = 114;
                        break;
                    case 2:
                        key = 93;
                        break;
                    case 3:
                        key = 64;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

    }
