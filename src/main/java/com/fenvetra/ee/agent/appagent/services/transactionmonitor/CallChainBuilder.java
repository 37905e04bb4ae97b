/*
 * Formats a list of exit-point hops from each hop's toString. build joins the hops with commas,
 * describe wraps that in brackets, and append writes them as numbered properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.MetricNode;

import java.util.List;

/**
 * Writes a transaction's call chain (its list of {@link ExitPointDescriptor} hops): as one line for a snapshot's
 * request segment and for the logs, and as properties of a metric request.
 */
public final class CallChainBuilder {

    private CallChainBuilder() {
    }

    /** The chain as one string, hops separated by commas. */
    public static String build(List<ExitPointDescriptor> chain) {
        StringBuilder sb = new StringBuilder();
        if (chain != null) {
            for (ExitPointDescriptor hop : chain) {
                // A comma is written only once something precedes it, so hops a and b give "a,b";
                // a null or empty chain gives "", which describe turns into "[]".
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(hop);
            }
        }
        return sb.toString();
    }

    public static String describe(List<ExitPointDescriptor> chain) {
        return "[" + build(chain) + "]";
    }

    /** Adds each hop of the chain to a metric request as an indexed property. */
    public static void append(MetricNode node, List<ExitPointDescriptor> chain) {
        // Keys count from zero, so a two-hop chain adds hop0 and hop1; unlike build, this needs a
        // non-null chain.
        for (int i = 0; i < chain.size(); i++) {
            node.addProperty("hop" + i, chain.get(i).toString());
        }
    }
}
