/*
 * Task that turns collected snapshots into call graphs. Each run drains the SnapshotSink with a
 * quota of a tenth of SnapshotService.sampleRate, builds a graph for each snapshot within the
 * quota through HotspotService from its samples and exit calls, and submits it to
 * SnapshotService2. The sink records metrics per snapshot with a flag saying whether it was
 * captured, and the resolved calls of every built graph go to ResolvedCallTracker. Afterwards the
 * number drained but not captured goes to the store, and anything thrown during a run is logged
 * instead of leaving run.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallTracker;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds call graphs for collected snapshots and hands them to the snapshot store.
 */
public class SnapshotCallGraphTask implements Task {

    private final static Logger logger;

    /**
     * Used only to order a drain that returned more snapshots than the quota, so the snapshots
     * that sort first get call graphs.
     */
    private static final Comparator<Snapshot> callGraphOrder;

    /**
     * Receives submitted snapshots and the count of uncaptured snapshots left after each run.
     */
    private final SnapshotService2 snapshotStore;
    private final HotspotService callGraphBuilder;
    /**
     * Supplies the snapshots through drain and receives the per-snapshot capture metrics.
     */
    private final SnapshotSink requestTracker;

    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
        callGraphOrder = new CallGraphComparator(null);
    }

    public SnapshotCallGraphTask(SnapshotService2 snapshotStore, HotspotService callGraphBuilder, SnapshotSink requestTracker) {
        this.snapshotStore = snapshotStore;
        this.callGraphBuilder = callGraphBuilder;
        this.requestTracker = requestTracker;
    }

    public void run() {
        int visiting = AgentFlags.flowFlag ? 1 : 0;
        try {

            // Collect at most a tenth of the sample rate per run.
            int maximumAllowed = (int) (SnapshotService.sampleRate / 10);

            // The quota is passed to drain, but the size of the list is still checked against it
            // below.
            ArrayList requests = requestTracker.drain(maximumAllowed);
            int callStacks = requests.size();

            // If there are more collected snapshots than can be captured, order them first.
            if (callStacks > maximumAllowed) {

                // After sorting, the first snapshots up to the quota in comparator order are
                // built, and the rest fall into the over-quota branch.
                CollectionUtils2.sort(requests, callGraphOrder);
            }

            int captures = 0;
            Snapshot snapshot;
            CallGraph callGraph;
            for (Object request : requests) {

                snapshot = (Snapshot) request;
                // captures counts only snapshots the store accepted, so a null graph or a rejected
                // submission does not use up the quota and a later snapshot can still be built. A
                // quota of 0, as when sampleRate is below 10, sends every snapshot to the
                // over-quota branch.
                if (captures < maximumAllowed) {
                    callGraph = callGraphBuilder.buildCallGraph(snapshot.getSamples(), snapshot.getExitCallData().getExitCalls());
                    if (logger.isDebugEnabled()) {
                        logger.debug(snapshot.getDescription() + strings[3]);
                        int cost = snapshot.getTimeTaken();
                        HotspotCallGraph hotspotCallGraph = callGraph != null ? callGraph.getHotspotCallGraph() : null;
                        if (hotspotCallGraph != null) {
                            // Uses the first start and end time entries of the hotspot graph to
                            // log the graph's time span next to the snapshot's own time taken.
                            int minStart = hotspotCallGraph.getStartTimes()[0];
                            int maxFinish = hotspotCallGraph.getEndTimes()[0];
                            BusinessTransaction2 bt = snapshot.getBusinessTransaction();
                            logger.debug(strings[5] + (bt != null ? bt.getName() : strings[2]) + strings[1] + Integer.toString(cost) +
                                    strings[7] + Integer.toString(maxFinish - minStart));
                        }
                    }

                    if (callGraph != null) {
                        snapshot.setCallGraph(callGraph);
                        // Accepted snapshots are recorded as captured and counted; rejected ones
                        // are recorded as not captured.
                        if (snapshotStore.submitSnapshot(snapshot)) {
                            requestTracker.recordMetrics(snapshot, true);
                            captures++;
                            if (visiting != 0) {
                                requestTracker.recordMetrics(snapshot, false);
                            }
                        } else {
                            requestTracker.recordMetrics(snapshot, false);
                        }
                        // Resolved calls are tracked whether or not the store accepted the
                        // snapshot.
                        processCallGraph(callGraph);
                    }
                    if (visiting != 0) {
                        requestTracker.recordMetrics(snapshot, false);
                    }
                } else {
                    // Over the quota: recorded as not captured and no graph is built.
                    requestTracker.recordMetrics(snapshot, false);
                }
                if (visiting != 0) {
                    break;
                }
            }

            // pass on the number of snapshots left uncaptured
            callStacks -= captures;
            // Example: 12 drained with a quota of 5 and 5 accepted leaves 7, which is passed to
            // setCallStackDepth.
            snapshotStore.setCallStackDepth(callStacks);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4] + callStacks + strings[6]);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failure in one run from escaping the task; snapshots not
            // handled before the failure get no metrics in that run.
            logger.error(strings[0], t);
        }
    }

    /**
     * Hands every resolved call of the hotspot graph to the tracker.
     */
    void processCallGraph(CallGraph callGraph) {
        int visiting = AgentFlags.flowFlag ? 1 : 0;
        HotspotCallGraph hotspotCallGraph = callGraph.getHotspotCallGraph();
        if (hotspotCallGraph != null) {

            // A graph without a hotspot part or without this map leaves the tracker untouched;
            // each map value is cast to ResolvedCall.
            Map map = (Map) hotspotCallGraph.getTransformationIdDetails();
            if (map != null) {
                Iterator iter = map.values().iterator();
                while (iter.hasNext()) {
                    ResolvedCall view = (ResolvedCall) iter.next();
                    ResolvedCallTracker.track(view);
                    if (visiting != 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only a one-character string is changed here, by XORing its character with 0x11; longer
     * strings pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x11;
        }
        return cs;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(char[] cs) {
        // Works on the given array in place, XORing each character with a key chosen by its index
        // modulo 5.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 17;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
