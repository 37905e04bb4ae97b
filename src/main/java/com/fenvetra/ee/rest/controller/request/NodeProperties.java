/*
 * Carries a node's name-value properties with a timestamp. Only the two-argument constructor sets
 * the timestamp, while the pairs can also be replaced later.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class NodeProperties {

    private NameValuePair[] nameValuePairs;
    private long timestamp;

    public NodeProperties() {
    }

    public NodeProperties(long timestamp, NameValuePair[] nameValuePairs) {
        this.timestamp = timestamp;
        this.nameValuePairs = nameValuePairs;
    }

    public NameValuePair[] getNameValuePairs() {
        return nameValuePairs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setNameValuePairs(NameValuePair[] nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }
}
