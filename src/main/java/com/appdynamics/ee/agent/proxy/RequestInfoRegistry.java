/*
 * Keeps static per-request ProcessSnapshotContext records keyed by a numeric id wrapped in
 * ComponentDescriptor, plus a bounded map of correlation strings keyed by the id's decimal text.
 * getOrCreateInfo removes the stored record, hands an existing one to reportInfo and clears the
 * matching correlation entry. reportInfo submits pending snapshots through the SnapshotService2
 * given to setSnapshotService, which must be called before any report that submits, since the
 * field starts null.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

public final class RequestInfoRegistry {

    static final Logger logger;

    static {
        // Decode the message strings first, then the logger name
        String[] data = new String[4];
        data[0] = toString(toChars(""));
        data[1] = toString(toChars(""));
        data[2] = toString(toChars(""));
        data[3] = toString(toChars(""));
        strings = data;
        logger = Logger.getLogger(toString(toChars("")));
    }

    public static void setSnapshotService(SnapshotService2 snapshotService) {
        RequestInfoRegistry.snapshotService = snapshotService;
    }

    /**
     * Static, so all callers share it; putInfoById and getOrCreateInfo add entries and
     * getOrCreateInfo removes them.
     */
    private static final ProxyCache<ComponentDescriptor, ProcessSnapshotContext> requestCache = new ProxyCache<ComponentDescriptor, ProcessSnapshotContext>(AgentConfiguration.getScheduler(), 60000L, 60000L);

    private static final BoundedCacheMap<String, String> correlationCache = new BoundedCacheMap<String, String>(20, 200);

    private static SnapshotService2 snapshotService;

    public static BoundedCacheMap<String, String> getCorrelationCache() {
        return correlationCache;
    }

    public static ProcessSnapshotContext getInfoById(long value) {
        // Each call wraps the id in a new ComponentDescriptor, so lookups depend on
        // ComponentDescriptor equality matching for equal ids.
        return requestCache.get(new ComponentDescriptor(Long.valueOf(value)));
    }

    public static void putInfoById(long value, ProcessSnapshotContext info) {
        requestCache.put(new ComponentDescriptor(Long.valueOf(value)), info);
    }

    public static ProcessSnapshotContext lookupInfo(long value) {
        return getOrCreateInfo(new ComponentDescriptor(Long.valueOf(value)));
    }

    // Returns null when no entry existed; a new enabled entry is stored in that case.
    public static ProcessSnapshotContext getOrCreateInfo(ComponentDescriptor componentDescriptor) {
        boolean inverseFlag = AgentFlags.inverseFlag;
        if (logger.isDebugEnabled()) {
            logger.debug((new StringBuilder(strings[3])).append(componentDescriptor.getId()).toString());
        }

        // remove rather than get makes each lookup consume the record. The record created below
        // for a missing id is therefore found, reported and removed by the next call with that id.
        ProcessSnapshotContext info = requestCache.remove(componentDescriptor);
        if (info == null) {
            ProcessSnapshotContext created = new ProcessSnapshotContext();
            created.setEnabled(true);
            putInfoById(componentDescriptor.getId(), created);
            if (inverseFlag) {
                AgentFlags.flipFlag = !AgentFlags.flipFlag;
                reportInfo(info);
            }
        } else {
            reportInfo(info);
        }
        // The correlation entry is cleared on both paths, keyed by the decimal text of the id; for
        // example, id 42 removes key "42".
        correlationCache.remove(String.valueOf(componentDescriptor.getId()));
        return info;
    }

    public static void reportInfo(ProcessSnapshotContext info) {
        boolean inverseFlag = AgentFlags.inverseFlag;
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0]);
        }
        report: {
            // A snapshot is submitted only for a record that is continuing and has no snapshot
            // yet, passing its isFlagged value. When AgentFlags.inverseFlag was false at entry,
            // only the final flag update follows.
            if (ProcessSnapshotContext.isContinuing(info) && !ProcessSnapshotContext.isSnapshotCreated(info)) {
                snapshotService.submitSnapshot(ProcessSnapshotContext.isFlagged(info));
                if (!inverseFlag) {
                    break report;
                }
            }
            if (logger.isDebugEnabled()) {
                final PHPAgentProtobufs.BTInfoResponse btInfoResponse = info.getBtInfoResponse();

                // The logged request id is 0 when the record has no BTInfoResponse.
                long requestId = 0L;
                if (btInfoResponse != null) {
                    requestId = btInfoResponse.getRequestID();
                }
                if (!ProcessSnapshotContext.isContinuing(info)) {
                    logger.debug(strings[1] + requestId);
                    if (!inverseFlag) {
                        break report;
                    }
                }
                if (ProcessSnapshotContext.isSnapshotCreated(info)) {
                    logger.debug(strings[2] + requestId);
                }
            }
        }
        // inverseFlag is toggled relative to its value at entry, and only while flipFlag is set.
        if (AgentFlags.flipFlag) {
            AgentFlags.inverseFlag = !inverseFlag;
        }
    }

    static SnapshotService2 getSnapshotService() {
        return snapshotService;
    }

    /**
     * XORs each character with a key picked by index modulo 5, where indices 0 and 1 share a key.
     * A one-character input is XORed by the length check and again as index 0.
     */
    private static char[] toChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length == 1) {
            ac[0] = (char) (ac[0] ^ 's');
        }
        for (int j = 0; j < ac.length; j++) {
            switch (j % 5) {
                case 0:
                    ac[j] = (char) (ac[j] ^ 'm');
                    break;

                case 1:
                    ac[j] = (char) (ac[j] ^ 'm');
                    break;

                case 2:
                    ac[j] = (char) (ac[j] ^ '>');
                    break;

                case 3:
                    ac[j] = (char) (ac[j] ^ 'O');
                    break;

                default:
                    ac[j] = (char) (ac[j] ^ 's');
                    break;
            }
        }

        return ac;
    }
    
    private static String toString(char[] chars) {
        return new String(chars).intern();
    }

    private static final String strings[];
}
