/*
 * Describes a backend call by its ids, a display name, the NodeResolutionInfo used to resolve it,
 * and metaInfo pairs. The ids have getters only, while displayName, resolutionInfo and metaInfo
 * can be set later.
 */
package com.fenvetra.ee.controller.api.dto;

public class UnresolvedBackendCallInfo {

    private String displayName;
    private long applicationComponentId;
    private long destinationApplicationId;
    private long id;
    private NodeResolutionInfo resolutionInfo;
    private NameValuePair[] metaInfo;

    /**
     * Setters keep the objects they are given without copying, so later changes to a passed array
     * or info object show here.
     */
    public void setResolutionInfo(NodeResolutionInfo resolutionInfo) {
        this.resolutionInfo = resolutionInfo;
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public long getDestinationApplicationId() {
        return destinationApplicationId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getId() {
        return id;
    }

    public NodeResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
