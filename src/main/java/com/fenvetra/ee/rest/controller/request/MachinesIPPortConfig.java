/*
 * Carries the resolution map in compressed form in public fields, with its lengths before and
 * after compression. The map is decoded on demand through ResolutionMapCodec.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import java.util.Map;

/**
 * How the backends a node calls resolve to nodes of other tiers, sent compressed: by tier id, by unresolved
 * backend id, the nodes' resolution info.
 */
public class MachinesIPPortConfig {

    public int originalLength;
    public int compressedLength;
    public byte[] compressedResolutionInfo;
    private String nodeName;
    private long timestamp;

    /** @return the resolution map, decompressed; null when none was sent */
    public Map<Long, Map<Long, NodeResolutionInfo[]>> getComponentIdVsUnresolvedIdVsResolutionInfo() {
        // Nothing is cached here: each call decodes the bytes again.
        return compressedResolutionInfo == null ? null : ResolutionMapCodec.decodeResolutionMap(this);
    }

    public String getNodeName() {
        return nodeName;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
